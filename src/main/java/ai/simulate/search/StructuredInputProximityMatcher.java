/*
 * Scores node UIDs for a set of input strings. A HybridProbableTreeSelector, built from the four
 * constructor dependencies, scores candidate encodings for each input. extractTrees parses each
 * encoding into an EncodingTree and divides its score by the total over all candidates.
 * extractNodes then runs those trees through a map-reduce container, with one mapper per tree and
 * a single reducer, to get a score per node. Finally, removing keys through the result's key set
 * drops every UID not in limit from the map itself.
 */
package ai.simulate.search;

import ai.dao.asynchron.FrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.index.unindex.impl.UniHash;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.EncodingTreeUtil;
import ai.learning.select.HybridProbableTreeSelector;
import ai.learning.select.ResidNodeFilterParam;
import ai.mr.IMapper;
import ai.mr.IRContainer;
import ai.simulate.AiGlobalSim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;

public class StructuredInputProximityMatcher implements InputProximityMatcher<String> {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static {
		if(AiGlobalSim._DEBUG_LEVEL>=5){
			_DEBUG_5 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL>=4){
			_DEBUG_4 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL>=3){
			_DEBUG_3 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL>=2){
			_DEBUG_2 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL>=1){
			_DEBUG_1 = true;
		}
	}
	/**
	 * These four dependencies are held only to build a fresh selector on each match call.
	 */
	private FrequencyTable<Double> freqTable;
	private FactorsDao dao;
	private UniHash uniHash;
	private ResidNodeFilterParam param;
	
	
	public StructuredInputProximityMatcher(FrequencyTable<Double> freqTable, FactorsDao dao, UniHash uniHash, ResidNodeFilterParam param) {
		super();
		this.freqTable = freqTable;
		this.dao = dao;
		this.uniHash = uniHash;
		this.param = param;
	}

	@Override
	public Map<Integer, Double> match(Collection<? extends String> input,
			Collection<Integer> limit) {
		
		// The wildcard-typed input is copied into a plain Collection<String>, the type the
		// selector takes.
		Collection<String> toProcess = new ArrayList<String>(); 
		for(String i: input){
			toProcess.add(i);	
		}
		HybridProbableTreeSelector selector = new HybridProbableTreeSelector(freqTable, dao, uniHash, param);
		Map<String, Collection<Pair<String, Double>>> options = selector.filterWithScore(toProcess);
		
		if(_DEBUG_2){
			for(Map.Entry<String, Collection<Pair<String, Double>>> e:options.entrySet()){
				System.out.println(String.format("[DEBUG-2] Raw Score for %s:\n%s\n",e.getKey(), e.getValue()));
			}
		}

		
		Map<EncodingTree, Double> normalizedScore = extractTrees(options); 

		if(_DEBUG_2){
			System.out.println("[DEBUG-2] Normalized Score:");
			for(Map.Entry<EncodingTree, Double> e: normalizedScore.entrySet()){
				EncodingTree et = e.getKey();
				System.out.println(String.format("[DEBUG-2] Encoding: %s Score: %f", 
						et.getEncoding(), e.getValue()));
			}
		}
		
		
		// TODO: utilize capstone to calculate score
		// calculate proximity score of all nodes
		Map<Integer, Double> result = extractNodes(normalizedScore); 

		// keep only nodes within the limit
		result.keySet().retainAll(limit); 
		if(_DEBUG_2){
			System.out.println("[Double-2] Final Score:");
			for(Map.Entry<Integer, Double> e: result.entrySet()){
				System.out.println(String.format("UID: %d Score: %f", e.getKey(), e.getValue()));
			}
			return result;
		}
		return result;
	}

	/**
	 * This always throws, so callers must use match.
	 */
	@Override
	public List<Map<Integer, Double>> matchByRow(
			List<? extends String> input, Collection<Integer> limit) {
		// TODO Do I really want to cross search?
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * SneakyThrows lets checked exceptions from the container, or from closing it, propagate
	 * without a throws clause.
	 */
	@SneakyThrows
	private Map<Integer, Double> extractNodes(Map<EncodingTree, Double> encodings) {
		try (IRContainer container = new InputProximityContainer()){
			for(Map.Entry<EncodingTree, Double> entry:encodings.entrySet()){
				if(_DEBUG_4){
					System.out.println("[DEUBG-4] 1.0--encoding@extractNodes() : " + entry.getKey());
				}
				// Each tree gets its own mapper, whose parameters carry that tree under
				// currentTree and its normalized score under currentScore.
				IMapper mapper = new ExtractEncodingNodesMapper();
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("currentScore", entry.getValue());
				param.put("currentTree", entry.getKey());
				mapper.setParameters(param);
				container.registerMapper(mapper);
			}
			// One reducer, registered by class name with empty parameters; get(0) reads its
			// output, and the cast to a node score map is unchecked.
			container.registReducer(ExtractEncodingNodesReducer.class.getCanonicalName(), 1, new HashMap<String, Object>());
			return (Map<Integer, Double>) container.Init().running().get(0);
		}
	}
	
	/**
	 * The first pass sums every score across all inputs; the second divides each score by that
	 * sum, so 2.0 and 6.0 become 0.25 and 0.75. If two encodings parse to equal trees, the later
	 * put replaces the earlier score.
	 */
	private Map<EncodingTree, Double> extractTrees(Map<String, Collection<Pair<String, Double>>> options){
		double totalScore = 0;
		Map<EncodingTree, Double> normalizedScore = new HashMap<EncodingTree, Double>();
		for(Collection<Pair<String, Double>> r: options.values()){
			for(Pair<String, Double> p: r){
				totalScore += p.getRight();
			}
		}
		// overall score is 0.
		if(totalScore==0){
			// A zero total returns an empty map before any division, so extractNodes registers no
			// mappers.
			return normalizedScore;
		}
		for(Collection<Pair<String, Double>> r: options.values()){
			for(Pair<String, Double> p: r){
				EncodingTree tree = EncodingTreeUtil.parseNodeTree(p.getLeft());
				if(_DEBUG_4){
					System.out.println("[DEBUG-4] p : " + p.getLeft() + " -- tree : " + tree);
				}
				normalizedScore.put(tree, p.getRight()/totalScore);
			}
		}
		return normalizedScore;
	}
}
