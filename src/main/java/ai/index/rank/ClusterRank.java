/*
 * Computes a stationary visit distribution for each node region by a blocked power method, and
 * builds delegation trees over the region's edges. For a region, edge weights are gathered and
 * converted to a nested weight map. initMatrixM fills a sparse matrix from that map through
 * parallel mappers, and normalizeM builds a normalized copy row by row. powerMethodClusterRank
 * cuts that matrix into square blocks and a uniform start vector into matching strips, then
 * repeats block multiplication and damping until the L1 change falls below CLUSTER_RANK_EPSILON.
 * The rank row and the trees form a ClusterRankResult, which rankM(Collection) saves through the
 * DAO.
 */
package ai.index.rank;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.edge.impl.EdgeFinder;
import ai.index.cluster.NodeRegion;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.utils.SparseMatrixUtils;
import ai.mr.IContainer;
import ai.mr.IMapper;
import ai.mr.IRContainer;
import ai.mr.container.PRCalcContainer;
import ai.mr.container.PRMatrixContainer;
import ai.simulate.AiGlobalSim;
import ai.simulate.graph.DelegationTreeFinder;
import ai.simulate.graph.MaxSpanningTreeFinder;
import ai.utils.MonitorUtils;
import ai.utils.db.DBMapReduceQueryUtil;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.ujmp.core.Matrix;
import org.ujmp.core.SparseMatrix;

public class ClusterRank {
	
	/**
	 * These flags are set once in the static block from AiGlobalSim._DEBUG_LEVEL, and each level
	 * also turns on every lower flag, so level 3 enables flags 1, 2 and 3.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	
	static {
		if(AiGlobalSim._DEBUG_LEVEL >= 5){
			_DEBUG_5 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 4){
			_DEBUG_4 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 3){
			_DEBUG_3 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 2){
			_DEBUG_2 = true;
		}
		if(AiGlobalSim._DEBUG_LEVEL >= 1){
			_DEBUG_1 = true;
		}
	}
	
	private static Date _TIME_START;
	private static Date _TIME_END;

	private ClusterRankDAO dao;
	
	public ClusterRank(ClusterRankDAO clusterRankDAO) {
		this.dao= clusterRankDAO;
	}
	
	private static int _DEBUG_COUNT = 0;
	
	/**
	 * Sums the L1 norm (sum of absolute values) of current minus last over all strips, pairing
	 * strips by index, so lastMatrice needs at least as many strips of the same shapes. The result
	 * counts as stable when that total is below AiGlobalSim.CLUSTER_RANK_EPSILON; startNorm,
	 * endNorm and size only feed the debug line. Example: strips differing by 0.001 in four
	 * entries give a norm of 0.004.
	 */
	public static boolean isMatrixStable(List<Matrix> lastMatrice, List<Matrix> currentMatrice){
		double norm1 = 0;
		double startNorm = 0;
		double endNorm = 0;
		long size = 0;
		for(int i=0 ; i< currentMatrice.size() ; i++){
			Matrix diffMatrix = currentMatrice.get(i).minus(lastMatrice.get(i));
			norm1+=diffMatrix.getAbsoluteValueSum();
			startNorm += lastMatrice.get(i).getAbsoluteValueSum();
			endNorm += currentMatrice.get(i).getAbsoluteValueSum();
			size += diffMatrix.getColumnCount();
		}
		if(_DEBUG_5) System.out.println(String.format("[DEBUG-5] Size: %d, L11 Diff Norm: %f, L11 Start Norm: %f, L11 End Norm: %f", size, norm1, startNorm, endNorm));
		if(norm1<AiGlobalSim.CLUSTER_RANK_EPSILON)
			return true;
		
		return false;
	}
		
	/**
	 * Uses the DAO passed to the constructor.
	 */
	public Collection<Integer> rankM(Collection<NodeRegion> regions) throws IOException{
		return rankM(regions, dao);
	}
	
	/**
	 * Resets the DAO, then ranks each region that has more than one node; single-node regions are
	 * skipped and add nothing to the result. For each region, the value dao.save returns for its
	 * long-term frequencies and prior tree goes into a set, so equal return values collapse into
	 * one entry. The edge maps are cleared once they have been used, before the next region is
	 * ranked.
	 */
	public Collection<Integer> rankM(Collection<NodeRegion> regions, ClusterRankDAO dao) throws IOException{
		Set<Integer> result = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
		
		dao.reset();
		

		for(NodeRegion r: regions){
			if(r.getNodes().size()==1)
				continue;
			Collection<Integer> nodes = r.getNodes();
			Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> edges = EdgeFinder.getAllDirectWeightValues(nodes);
			Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> edgesNorm = EdgeFinder.combineWeightMap(edges);
			if(_DEBUG_2) System.out.println(String.format("[DEBUG-2] Created Weight Mapping of Size: %d", edgesNorm.size()));
			
			edges.clear();
			ClusterRankResult m = rankMDirected(r, edgesNorm);
			
			edgesNorm.clear();
			
			result.add(dao.save(r, m.getLongTermFreq(), m.getPriorTree()));
		}
		
		return result;
	}
	
	/**
	 * Ranks one region against the full weight map from EdgeFinder.getAllWeightMap. Unlike
	 * rankMDirected, its trees come from the normalized matrix weighted by rank, not from raw
	 * edges.
	 */
	public ClusterRankResult rankM(NodeRegion region){
		Map<Integer, Map<Integer, Double>> weightMapNorm = EdgeFinder.getAllWeightMap();
		return rankMLinked(region, weightMapNorm);
	}

	private ClusterRankResult rankMLinked(NodeRegion region, Map<Integer, Map<Integer, Double>> weightMap){
	
		//Init Variables
		List<Integer> nodeIds = new ArrayList<Integer>(region.getNodes());
		
		//Calculate M
		Pair<Matrix, Matrix> matrixs =  rankMatrixDelegate(nodeIds, weightMap);
		
		//Calculate Tree
		Collection<Tree<Integer, EdgeData>> tree = calculateTreeMatrix(matrixs.getLeft(), matrixs.getRight(), nodeIds);
		
		return new ClusterRankResult(matrixs.getRight(), tree);
	}
	
	/**
	 * Builds the weight map from the edge map for ranking, but builds the trees from the raw edge
	 * map through DelegationTreeFinder.weights2Graph. The normalized matrix is dropped once the
	 * rank is computed.
	 */
	private ClusterRankResult rankMDirected(NodeRegion region, Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> edges){

	
		//Init Variables
		List<Integer> nodeIds = new ArrayList<Integer>(region.getNodes());
		
		Map<Integer, Map<Integer, Double>> weightMapNorm = EdgeFinder.convertWeightMap(edges);

		//Calculate M
		if(_DEBUG_3) MonitorUtils.printVM("[DEBUG-3] 2.0 -- Before rankMatrixDelegate @rankMDirected()");
		Pair<Matrix, Matrix> matrixs =  rankMatrixDelegate(nodeIds, weightMapNorm);	
		if(_DEBUG_3){
			MonitorUtils.printVM("[DEBUG-3] 2.1 -- After rankMatrixDelegate @ rankMDirected()");
			_DEBUG_COUNT = 0;
		}
		
		//Calculate Tree
		Collection<Tree<Integer, EdgeData>> tree = calculateTreeMatrix(edges, nodeIds);
		
		return new ClusterRankResult(matrixs.getRight(), tree);
	}
	
	/**
	 * Returns the pair (normalized M, rank row vector). An empty node list yields two 0×0 matrices
	 * and no mapper runs. nodeIds is sorted in place, so the caller's list ends up in the same
	 * order as the matrix rows. matrix2Graph depends on this, because it takes row i to mean
	 * nodeIds.get(i).
	 */
	private Pair<Matrix, Matrix> rankMatrixDelegate(List<Integer> nodeIds, Map<Integer, Map<Integer, Double>> weightMap){
		if(nodeIds.size()==0){
			return new ImmutablePair<Matrix, Matrix>(SparseMatrix.Factory.zeros(0, 0),
					SparseMatrix.Factory.zeros(0, 0));
		}
		if(_DEBUG_1) System.out.println(String.format("[DEBUG-1] Starting with %d nodes", nodeIds.size()));
		
		//未初始化，且未排序
		//0. Sorting node indexes and init Matrix M
		Collections.sort(nodeIds);
		Map<Integer, Integer> indexTranslator = DBMapReduceQueryUtil.uidRawIndexMap(nodeIds);
		if(_DEBUG_3) System.out.println(String.format("[DEBUG-3] About to calculate potentials for %d nodes", nodeIds.size()));
		if(_DEBUG_3) System.out.println(String.format("[DEBUG-3] Generated Translator for %d entries.", indexTranslator.size()));
		
		Matrix initialM = initMatrixM(nodeIds, weightMap, indexTranslator);
		if(_DEBUG_1) System.out.println("\n[DEBUG-2] Initial M:\n" + initialM);
		
		//2. Norm M
		Matrix normalizedM = normalizeM(initialM);
		
		if(_DEBUG_3) System.out.println(String.format("[DEBUG-3] Normed M L11 Norm: %f", normalizedM.getAbsoluteValueSum()));
		
		// normalizeM has already finished writing into its own result matrix, so the raw matrix
		// can be cleared without touching normalizedM.
		initialM.clear();
		
		Matrix rankMat = powerMethodClusterRank(normalizedM);
		
		if(_DEBUG_1) System.out.println("\n[DEBUG-1] Ranked M:\n" + rankMat);
		
		return new ImmutablePair<Matrix, Matrix>(normalizedM, rankMat);
	}
	
	/**
	 * Builds a start vector with every entry 1/n, split into strips that line up with the block
	 * columns. Each round multiplies the strips by the blocks, then blends in the damping term.
	 * The loop stops only when isMatrixStable sees an L1 change below epsilon, and no iteration
	 * cap exists. The final strips are then joined back into a single 1×n row.
	 */
	private Matrix powerMethodClusterRank(Matrix normalizedM){
		//3.1 Partition Matrix Into Sub-M
		int subMatrixSize = initSquareSize((int)normalizedM.getRowCount());
		List<List<Matrix>> matrixMSquare = splitMBySquare(normalizedM, subMatrixSize);
		
		if(_DEBUG_3){
			double mSplittedNorm = 0;
			for(List<Matrix> row: matrixMSquare){
				for(Matrix m: row){
					mSplittedNorm += m.getAbsoluteValueSum();
				}
			}
			System.out.println("[DEBUG-3] M Sliced Norm: " + mSplittedNorm);
		}
		
		if(_DEBUG_2) System.out.println("[DEBUG-2] Completed Slicing M with subMatrixSize : " + subMatrixSize);

		//3.2 Initialize Even Distribution
		List<Matrix> evenList = initialVectorByStrip(normalizedM, subMatrixSize);
		
		if(_DEBUG_3){
			double splittedNorm = 0;
			for(Matrix m: evenList)
				splittedNorm+=m.getAbsoluteValueSum();
			System.out.println(String.format("[DEBUG-3] Splitted Vector Norm L1: %f", splittedNorm));
		}
		
		if(_DEBUG_2) System.out.println("[DEBUG-2] Completed Slicing Uniform Distribution with evenList : " + evenList.size());

		int count = 0;

		List<Matrix> lastMList = null;
		
		//TODO ADJUST DUMPING FACTOR
		double dampingFactor = 1.0/(int)normalizedM.getRowCount();
		do{
			count++;
			
			//3.4 Iterative Calculate MatrixM PowerRank
			if(_DEBUG_5) MonitorUtils.printVM("[DEBUG-5] Loop Before #: "+ count + "@ powerMethodClusterRank()");
		
			// lastMList holds the strips from before this round, for the stability check in the
			// loop condition.
			lastMList = evenList;
			evenList = multiply(evenList, matrixMSquare);
			
			addDampingFactor(evenList, dampingFactor);
			

			if(_DEBUG_5) MonitorUtils.printVM("[DEBUG-5] Loop End #: "+ count + " @ powerMethodClusterRank()");
		}while( !isMatrixStable(lastMList, evenList) );
		
		return combineMatrix(evenList);
	}
	
	/**
	 * Edge weights in this graph are M entries scaled by the parent's rank (see matrix2Graph), and
	 * DelegationTreeFinder extracts the trees from it.
	 */
	private Collection<Tree<Integer, EdgeData>> calculateTreeMatrix(Matrix normM, Matrix rank, List<Integer> nodes){
		DirectedGraph<Integer, EdgeData> oGraph = matrix2Graph(normM, rank, nodes);
		
		return DelegationTreeFinder.treeMatrixDelegate(oGraph);
	}
	
	
	/**
	 * Builds the graph straight from the edge map, with no rank weighting.
	 */
	private  Collection<Tree<Integer, EdgeData>> calculateTreeMatrix(Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> edges, List<Integer> nodes){
		
		DirectedGraph<Integer, EdgeData> oGraph = DelegationTreeFinder.weights2Graph(edges, nodes);
		
		return DelegationTreeFinder.treeMatrixDelegate(oGraph);
	}
	
	@SuppressWarnings("unused")
	private Collection<Tree<Integer, EdgeData>> calculateCycledFinalTrees(DirectedGraph<Integer, EdgeData> graph, Collection<Tree<Integer, EdgeData>> maxTreeIndependent, Integer root){
			
		Collection<Tree<Integer,EdgeData>> result= new ArrayList<Tree<Integer,EdgeData>>();
		
		MaxSpanningTreeFinder finder = new MaxSpanningTreeFinder();
		
		Set<Integer> left = new HashSet<Integer>(graph.getVertices());
		
		for(Tree<Integer, EdgeData> maxTree: maxTreeIndependent){
			left.removeAll(maxTree.getVertices());
		}
		
		if(left.size()>0){
			Set<Integer> vertices = new HashSet<Integer>();
			
			expand(graph, left, vertices);
			
			DirectedGraph<Integer, EdgeData> cGraph = new DirectedSparseGraph<Integer, EdgeData>();
			for(EdgeData e: graph.getEdges()){
				if(vertices.contains(e.getParentId()) && vertices.contains(e.getChildId())){
					cGraph.addEdge(e, e.getParentId(), e.getChildId());
				}
			}
			
			graph = cGraph;
		}
		
		result.addAll(DelegationTreeFinder.extractFinalDisconnectedTrees(finder, graph, Collections.singleton(root)));
		return result;
	}
	
	private void expand(DirectedGraph<Integer, EdgeData> graph, Collection<Integer> start, Set<Integer> result ){
		for(Integer i: start){
			
			if(result.contains(i))
				continue;
			
			result.add(i);
			
			Collection<Integer> succeeds = graph.getSuccessors(i);
			
			expand(graph, succeeds, result );
		}
	}
	
	/**
	 * Turns each non-zero M(i, j) into a PARENT_TO_CHILD edge from nodes[i] to nodes[j] whose
	 * "freq" is M(i, j) × rank[i]. Example: M(0,2) = 0.5 and rank[0] = 0.2 give an edge
	 * nodes[0]→nodes[2] with freq 0.1. The matrix indices must be valid positions in nodes, listed
	 * in the order used to build M. Every edge gets id -1.
	 */
	public DirectedGraph<Integer, EdgeData> matrix2Graph(Matrix m, Matrix rank, List<Integer> nodes){
		DirectedGraph<Integer, EdgeData> result= new DirectedSparseGraph<Integer, EdgeData>();
		
		Set<Integer> nodeSet = new HashSet<>(nodes);
		
		for(long[] coords :m.nonZeroCoordinates()){
			int parent = nodes.get((int)coords[0]);
			int child = nodes.get((int)coords[1]);
			if(nodeSet.contains(parent) && nodeSet.contains(child) ){
				double normWeight = m.getAsDouble(coords);
				normWeight *=  rank.getAsDouble(0, coords[0]);
				EdgeData data = new EdgeData(-1, parent, child, EdgeDirection.PARENT_TO_CHILD);
				data.set("freq", normWeight);
				result.addEdge(data, parent, child);
			}
		}
		
		return result;
	}
	

	/**
	 * Gives the block side used to split an n×n matrix. Below 16 nodes the whole matrix is one
	 * block, so n = 12 gives side 12. Otherwise n is divided, with integer division, by one entry
	 * of AiGlobalSim.SUB_MATRIX_SIZE chosen by tier: under 1,000, under 10,000, under 100,000, or
	 * larger.
	 */
	private int initSquareSize(int nodeCount){
		
		if(nodeCount<16){
			return nodeCount;
		}else if(nodeCount < 1000){
			return nodeCount/AiGlobalSim.SUB_MATRIX_SIZE[0];
		}else if(nodeCount<10000){
			return nodeCount/AiGlobalSim.SUB_MATRIX_SIZE[1];
		}else if(nodeCount<100000){
			return nodeCount/AiGlobalSim.SUB_MATRIX_SIZE[2];
		}else {
			return nodeCount/AiGlobalSim.SUB_MATRIX_SIZE[3];
		}	
	}
	
	/***
	 * Builds the initial matrix M for the cluster's nodes.<br/>
	 * 
	 * Input: <br/>
	 * nodeList: Nodes of the current cluster<br/>
	 * weightMap: Edge weights between nodes<br/>
	 * translator: Map origin ID to Index<br/>
	 * */
	
	private Matrix initMatrixM(List<Integer> nodeList, final Map<Integer, Map<Integer, Double>> weightMap, Map<Integer, Integer> translator){
		
		//Init M
		SparseMatrix matrix = SparseMatrix.Factory.zeros(nodeList.size(), nodeList.size());
		
		// Registers one ClusterRankInitMMapper per node. All of them receive the same weight map,
		// translator and target matrix, and each gets its own initUID. run() executes them, and
		// try-with-resources closes the container before the shared matrix is returned.
		try(PRMatrixContainer container = new PRMatrixContainer() ){
			
			for(Integer v: nodeList){
				IMapper mapper = new ClusterRankInitMMapper();
				Map<String, Object> param = new HashMap<>();
				param.put("WEIGHT_VALUE_MAP", weightMap);
				param.put("indexTranslator", translator);
				param.put("MATRIX", matrix);
				param.put("initUID", v);
				mapper.setParameters(param);
				container.registerMapper(mapper);
			}
			if(_DEBUG_3) System.out.println("[DEBUG-3] Finished init M mappers");
			container.run();
		}
		return matrix;
	}

	/**
	 * Registers one ClusterRankNormalizeMMapper per row, passing that row, its index and the
	 * shared result matrix. run() completes inside the try block, so the result is fully written
	 * when it is returned.
	 */
	private Matrix normalizeM(Matrix source) {
		SparseMatrix matrix = SparseMatrix.Factory.zeros(source.getRowCount(), source.getColumnCount());
		
		List<Matrix> rowStrips = source.getRowList();
		try(PRMatrixContainer container = new PRMatrixContainer() ){
			
			for(int i= 0; i< source.getRowCount() ; i++){
				if(rowStrips.get(i)==null) continue; // a node with no out-weight: its row stays zero
				ClusterRankNormalizeMMapper mapper = new ClusterRankNormalizeMMapper();
				
				Map<String, Object> parameters = new HashMap<>();
				parameters.put("MATRIX", rowStrips.get(i));
				parameters.put("RESULT", matrix);
				parameters.put("INDEX_I", i);
				mapper.setParameters(parameters );
				container.registerMapper(mapper);
			}
			if(_DEBUG_2) System.out.println("[DEBUG-2] Finished init norm M mappers");
			container.run();
		}
		
		return matrix;
	}
	
	/**
	 * Runs one ClusterRankAddDampingFactorMapper per strip, with beta fixed at 0.8. Each mapper
	 * replaces its own index in the shared list, so the list changes in place. The key strings
	 * must match the ones the mapper reads.
	 */
	private void addDampingFactor(List<Matrix> current, double dumpingFactor){
		try(PRMatrixContainer container = new PRMatrixContainer() ){
			for(int i= 0; i< current.size() ; i++){
				ClusterRankAddDampingFactorMapper mapper = new ClusterRankAddDampingFactorMapper();
				Map<String, Object> params = new HashMap<>();
				params.put("MATRIX_LIST", current);
				params.put("INDEX_I", i);
				params.put("DAMPING_FACTOR", dumpingFactor);
				params.put("DUMPING_FACTOR_BETA", 0.8 );
				mapper.setParameters(params );
				container.registerMapper(mapper);
			}
			container.run();
		}
	}
	
	/**
	 * Registers one MatrixMultiplyMapper for each block (i, j), pairing vector strip i with block
	 * (i, j) and tagging it with column index j. Strip i therefore needs as many columns as block
	 * (i, j) has rows. One PageRankReducer is registered with the strip row count, the normal and
	 * last strip widths, and the strip count. The list it produces becomes the new vector.
	 * matrixMStrip must be non-empty, because get(0) is read.
	 */
	public List<Matrix> multiply(List<Matrix> matrixMStrip, List<List<Matrix>> matrixMSquares) {
		PRCalcContainer container = new PRCalcContainer();
		
		for(int i=0 ; i < matrixMSquares.size() ; i++){
			for(int j=0 ;  j< matrixMSquares.get(i).size() ; j++){
				Map<String, Object> mapperPrams = new HashMap<>();
				Matrix partK = matrixMStrip.get(i);
				Matrix partM = matrixMSquares.get(i).get(j);
				mapperPrams.put("PART_MATRIX_K", partK);
				mapperPrams.put("PART_MATRIX_M", partM);
				mapperPrams.put("INDEX_J", j);
				container.registMapper("ai.mr.mapper.pr.MatrixMultiplyMapper", 1, mapperPrams );
			}
		}
		
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("PART_K_ROW", matrixMStrip.get(0).getRowCount());
		parameters.put("NORMAL_PART_K_COLUMN", matrixMStrip.get(0).getColumnCount());
		parameters.put("LAST_PART_K_COLUMN", matrixMStrip.get(matrixMStrip.size()-1).getColumnCount());
		parameters.put("MATRIX_LIST_SIZE", matrixMStrip.size());
		
		container.registReducer("ai.mr.reducer.basic.PageRankReducer", 1, parameters  );
		
		if(_DEBUG_2) System.out.println("[DEBUG-2]Finishing MR initializing...");

		List<Matrix> resultMatrix =container.Init().running();
		
		container.close();
		
		return resultMatrix;
	}
	

	
	/**
	 * Cuts the uniform start vector into ceil(n / side) strips of shape 1×size. Each strip is side
	 * wide except a narrower last one, and every entry is 1/n. Example: n = 10 and side 4 give
	 * widths 4, 4 and 2, all filled with 0.1, summing to 1.
	 */
	private List<Matrix> initialVectorByStrip(Matrix source, int squareLength){
		List<Matrix> result = new ArrayList<Matrix>();
		int strips = (int)Math.ceil((double)source.getColumnCount()/squareLength);
		for(int i=0 ; i < strips ;i++){
			int size = (int)Math.min(squareLength, source.getRowCount()-i*squareLength);
			if(size==0)
				continue;
			
			Matrix strip = SparseMatrix.Factory.fill(1.0/source.getRowCount(), 1, size);
			result.add(strip);
		}
			
		return result;
	}
	
	private List<List<Matrix>> splitMBySquare(Matrix source, int squareLength){
		return SparseMatrixUtils.splitMatrix(source, squareLength, squareLength);
	}
	
	/**
	 * Joins the 1×w strips left to right. Total width is first width × (count − 1) + last width,
	 * and strip i starts at column i × first width, so every strip except the last must match the
	 * first strip's width. Example: widths 4, 4, 2 give a 1×10 row with strip 2 in columns 8–9.
	 */
	private Matrix combineMatrix(List<Matrix> matrixList){
		int row = (int)matrixList.get(0).getRowCount();
		int column = (int)(matrixList.get(0).getColumnCount()*(matrixList.size()-1)
				+matrixList.get(matrixList.size()-1).getColumnCount());
		
		if(_DEBUG_5) System.out.println("[DEBUG-5] row : " + row +" -- col: "+column);
		SparseMatrix matrix = SparseMatrix.Factory.zeros(row, column);
		
		for(int i=0 ; i< matrixList.size() ; i++){
			Matrix strip = matrixList.get(i);
			for(int x=0 ; x< strip.getRowCount() ; x++){
				for(int y=0; y< strip.getColumnCount();y++){
					matrix.setAsDouble(strip.getAsDouble(x, y), x, y+ i*matrixList.get(0).getColumnCount());
				}
			}
		}
		
		return matrix;
	}
}
