/*
 * Registers one UntrackingMonteCarloExplorer mapper per search node and one MonteCarloTermReducer
 * in a PRCalcContainer, then runs it. The first element of the run's result list is cast to a map
 * from node hit to termination share. The try-with-resources block closes the container once the
 * result is taken.
 */
package ai.simulate.montecarlo;

import ai.mr.container.PRCalcContainer;

import java.util.Collection;
import java.util.Map;

public class MonteCarloSimulator<S extends MonteCarloNode> {

	public MonteCarloSimulator(){}
	
	@SuppressWarnings("unchecked")
	public Map<MonteCarloNodeHit, Double> simulateTerminalNodes(Collection<S> searchUIDs, int maxDegree){
		try(PRCalcContainer container = new PRCalcContainer()){
			for (MonteCarloNode n: searchUIDs)
				container.registerMapper(new UntrackingMonteCarloExplorer(n, maxDegree));
			container.registerReducer(new MonteCarloTermReducer());
			
			return (Map<MonteCarloNodeHit, Double>)
				container.Init().running().get(0);
		}
	}
}
