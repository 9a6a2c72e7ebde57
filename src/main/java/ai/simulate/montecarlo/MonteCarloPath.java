/*
 * A directed step whose target becomes the walker's next node.
 */
package ai.simulate.montecarlo;

public interface MonteCarloPath {
		
	public MonteCarloNode getSrc();
	public MonteCarloNode getTarget();
	
	
}
