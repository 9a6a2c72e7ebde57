/*
 * Picks, from candidate lists of structure entries, the list with the highest prior-weighted
 * log-likelihood. generateLocalTrees turns each candidate into a graph. calculatePriors seeds a
 * Monte Carlo run from the union of all graph vertices and scores each graph against the resulting
 * edge distribution, giving one prior per candidate. Each entry's conditional probability is
 * multiplied by its candidate's prior in place before the log sums are taken, so callers see the
 * rescaled values afterwards.
 */
package ai.simulate.localtree;

import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructProbEntry;
import ai.dao.asynchron.StructWordProbTable;
import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.mr.container.PRCalcContainer;
import ai.simulate.AiGlobalSim;
import ai.simulate.montecarlo.MonteCarloNode;
import ai.simulate.montecarlo.MonteCarloSimulator;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProbablisticLocalTreeFinder extends SamplingLocalTreeFinder {

	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	
	/**
	 * Each flag turns on when the global level reaches its number, so a higher level also enables
	 * every lower flag; level 3, for example, sets _DEBUG_1 to _DEBUG_3 and leaves 4 and 5 off.
	 */
	static
	{
		
		if(AiGlobalSim._DEBUG_LEVEL >= 5)
		{
			_DEBUG_5 = true;
		}	
		if(AiGlobalSim._DEBUG_LEVEL >= 4)
		{
			_DEBUG_4 = true;
		}	
		if(AiGlobalSim._DEBUG_LEVEL >= 3)
		{
			_DEBUG_3 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 2)
		{
			_DEBUG_2 = true;
		}		
		if(AiGlobalSim._DEBUG_LEVEL >= 1)
		{
			_DEBUG_1 = true;
		}
		
	}
	
	public ProbablisticLocalTreeFinder(StructWordProbTable wordTable,
			StructNodeFreqTable nodeTable,Collection<Integer> limit,
			ClusterRankDAO dao,IndexedFrequencyTable<Double> structFreq,
			MonteCarloSimulator simulator) {
		super(simulator,wordTable, nodeTable,limit, structFreq);
		this.dao = dao;
	}
	

	@Override
	protected List<StructProbEntry> generateLocalTrees(List<List<StructProbEntry>> startingSet) {

		//build graphs
		List<DirectedGraph<Integer, EdgeData>> graphs = generateGraphs(startingSet);
		if (_DEBUG_2) {
			System.out.println("[DEBUG-2] Generated Graphs: " + graphs.size());
		}
		
		// priors is read below by candidate index, so it needs an entry for every index of
		// startingSet.
		List<Double> priors = calculatePriors(graphs);
		if(_DEBUG_2)
		{
			System.out.println("[DEBUG-2] Priors: " + priors);
		}
		
		//calculate result
		Map<Integer,Double> maximizer = new HashMap<Integer,Double>();
		
		//normalize by priors and find smallest non-zero probability
		double minProb = Double.MAX_VALUE;
		for(int i=0;i<startingSet.size();i++)
		{
			for(StructProbEntry e: startingSet.get(i))
			{
				e.setConditionalProb(e.getConditionalProb() * priors.get(i));
				if(e.getConditionalProb() != 0.0)
				{
					minProb = Math.min(minProb, e.getConditionalProb());
				}
			}
		}
		
		// With no non-zero product at all, 1.0 is used, so zero entries add log(1) = 0 rather than
		// log(Double.MAX_VALUE).
		if(minProb == Double.MAX_VALUE)
		{
			minProb = 1.0;
		}
		
		for(int i=0;i<startingSet.size();i++)
		{
			double likelihood = 0d;
			for(StructProbEntry e: startingSet.get(i))
			{
				// A zero product is scored as the smallest non-zero product rather than log(0),
				// which is negative infinity, so one zero entry does not rule a candidate out;
				// products {0.5, 0} and {0.2, 0.1} give minProb 0.1, scores of about -2.99 and
				// -3.91, and the first candidate wins.
				if(e.getConditionalProb() == 0.0)
				{
					likelihood += Math.log(minProb);
				}else
				{
					likelihood += Math.log(e.getConditionalProb());
				}
				
			}
			maximizer.put(i,likelihood);
		}
		
		//pick the candidate with the highest likelihood
		List<StructProbEntry> result = new ArrayList<StructProbEntry>();
		double maxVal = Double.NEGATIVE_INFINITY;
		for(int i=0;i<startingSet.size();i++)
		{
			// The strict comparison keeps the earliest candidate on a tie; an empty startingSet
			// returns the empty list.
			if(maximizer.get(i) > maxVal)
			{
				result = startingSet.get(i);
				maxVal = maximizer.get(i);
			}
		}
		
		
		return result;
	}
	
	
	private List<Double> calculatePriors(List<DirectedGraph<Integer, EdgeData>> graphs)
	{
		
		//collect all nodes and the largest edge count
		int maxEdge = Integer.MIN_VALUE;
		Set<Integer> nodes = new HashSet<Integer>();
		
		for (DirectedGraph<Integer, EdgeData> g : graphs)
		{
			nodes.addAll(g.getVertices());
			// maxEdge, the edge count of the largest graph, caps each agent and, tripled, bounds
			// the simulation below.
			maxEdge = Math.max(maxEdge, g.getEdgeCount());
		}
		
		Collection<MonteCarloNode> dist = new ArrayList<MonteCarloNode>();
		
		ConcurrentMap<Integer,Collection<EdgeData>> edgeCache =
				new ConcurrentHashMap<Integer,Collection<EdgeData>>();
		
		if(_DEBUG_3)
		{
			System.out.println("[DEBUG-3] Max allowed edges: " + maxEdge);
		}
		
		//calculate frequency
		//run trees to find frequency
		Map<Integer,Double> nodeDist = generateNodeDist(nodes,dao);
		int limit = calculateSeedAmount(nodeDist.size(), graphs.size());
		for(int i=0;i<limit;i++)
		{
			
			// Every agent starts from an empty graph and shares nodeDist, the one edgeCache and
			// the maxEdge cap.
			dist.add(new WordsArticleMonteCarloNode(new DirectedSparseGraph<Integer, EdgeData>(),
					nodeDist,edgeCache,maxEdge));
		}
		
		Map<EdgeData,Double> edgeDist = simulating(dist,maxEdge * 3);
		
		if(_DEBUG_3)
		{
			System.out.println("[DEBUG-3] Edge Dist: " + edgeDist);
		}
		
		return calculateIndividualProb(edgeDist,graphs);

	}
	
	private List<Double> calculateIndividualProb(Map<EdgeData,Double> edgeDist , 
			List<DirectedGraph<Integer, EdgeData>> graphs,int samples)
	{
		try(PRCalcContainer container = new PRCalcContainer())
		{
			for(int j=0;j<graphs.size();j++)
			{
				container.registerMapper(new MatchGraphMapper(graphs.get(j),edgeDist,j));
			}
			container.registerReducer(new MatchGraphReducer(graphs.size()));
			return container.Init().running();
		}

		
	}


	
	private List<Double> calculateIndividualProb(Map<EdgeData,Double> edgeDist , 
			List<DirectedGraph<Integer, EdgeData>> graphs)
	{
		List<Double> result = MatchGraphReducer.initWeight(graphs.size());
		
		
		for(int j=0;j<graphs.size();j++)
		{
			// Slot j receives the weight of graph j measured against the simulated edge
			// distribution, so the priors keep the order of graphs.
			MatchGraphReducer.setWeight(result, j, MatchGraphMapper.calcWeight(graphs.get(j), edgeDist));
		}
		
		return result;
	}	
	
	
	private Map<EdgeData,Double> simulating(Collection<MonteCarloNode> dist,int limit)
	{	
		// simulateMonteCarlo runs the agents under the given limit, and calculateEdgeProbs reduces
		// the outcome to a probability per edge.
		return calculateEdgeProbs(simulateMonteCarlo(dist,limit));
	}
	
}
