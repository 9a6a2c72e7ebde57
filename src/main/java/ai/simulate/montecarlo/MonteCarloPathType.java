/*
 * Kinds of Monte Carlo paths, each carrying a fixed integer identifier from 1 to 6.
 */
package ai.simulate.montecarlo;

public enum MonteCarloPathType {
	EDGE(1),
	HYBRID(2),
	SET(3),
	RULE(4),
	STRUCTURE(5),
	TEMP(6);

	private int identifier;
	
	private MonteCarloPathType(int id){
		identifier = id;
	}
	
	public int getIdentifier(){
		return identifier;
	}
	
}
