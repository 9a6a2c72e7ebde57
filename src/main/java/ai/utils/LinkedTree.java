/*
 * Holds a weighted tree of graph node ids, each node carrying its vertex's alias, name and
 * description, a terminal weight and a parent-link weight. The static asLinkedTree builders turn a
 * JUNG tree's edges into linked nodes through trackTree and read node text from a NodeRepository.
 * They then call trimLink so that each id appears once and two-way links stop looping. getPaths
 * scores root-to-leaf paths by summing terminal weights, and splitTree cuts the best paths out as
 * chains, pairing each with a copy of the tree that lacks those nodes. trimText folds away
 * children that the shared UniHash reports as composited with their parent.
 */
package ai.utils;

import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.unindex.impl.UniHash;
import ai.simulate.AiGlobalSim;
import ai.vertex.BaseVertex;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinkedTree {

	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;

	static {
		// Flags are set once at class load; a debug level of n turns on flags 1 through n.
		if( AiGlobalSim._DEBUG_LEVEL>=5 ) { _DEBUG_5 = true; }
		if( AiGlobalSim._DEBUG_LEVEL>=4 ) { _DEBUG_4 = true; }
		if( AiGlobalSim._DEBUG_LEVEL>=3 ) { _DEBUG_3 = true; }
		if( AiGlobalSim._DEBUG_LEVEL>=2 ) { _DEBUG_2 = true; }
		if( AiGlobalSim._DEBUG_LEVEL>=1 ) { _DEBUG_1 = true; }
	}

	/**
	 * One instance shared by every tree, used only to test whether a parent id and a child id are
	 * composited.
	 */
	private static UniHash unihash = new UniHash();

	private int root;
	
	private double terminalWeight; 
	private double parentLinkWeight;
	private String name;
	private String description;
	private String alias;
	
	/**
	 * Right after trackTree these links may form cycles, until trimLink runs.
	 */
	private List<LinkedTree> childs;
	
	public LinkedTree( int root, String alias, String name, String description, double terminalWeight, double parentLinkWeight) {
		this.root = root;
		this.name = name;
		this.terminalWeight = terminalWeight;
		this.parentLinkWeight = parentLinkWeight;
		
		this.description = description;
		this.alias = alias;
		this.childs = new ArrayList<LinkedTree>();
	}
	/**
	 * Deep copy: each descendant is rebuilt through this constructor recursively, so changing the
	 * copy's structure leaves the source intact. The tree must be acyclic, or the recursion never
	 * ends.
	 */
	public LinkedTree(LinkedTree otree) {
		this( otree.getRoot(),otree.getAlias(),otree.getName(),otree.getDescription(),otree.getTerminalWeight(),otree.getParentLinkWeight() );
		if (_DEBUG_5) {
			System.out.println("[DEBUG-5] Coming into LinkedTree Constructor Iterator ...");
		}
		if (!otree.isLeaf()) {
			for (LinkedTree child : otree.getChilds()) {
				this.childs.add(new LinkedTree(child));
			} // for
		}
	}

	
	public int getRoot() {
		return root;
	}
	public void setRoot(int root) {
		this.root = root;
	}
	
	public double getTerminalWeight() {
		return terminalWeight;
	}
	public void setTerminalWeight(double terminalWeight) {
		this.terminalWeight = terminalWeight;
	}
	public double getParentLinkWeight() {
		return parentLinkWeight;
	}
	public void setParentLinkWeight(double parentLinkWeight) {
		this.parentLinkWeight = parentLinkWeight;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription( String description ) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public List<LinkedTree> getChilds() {
		return new ArrayList<LinkedTree>( this.childs ); // shallow copy of the child list
	}
	public void addChild( LinkedTree tree) {
		this.childs.add( tree );
	}
	public void addChilds( List<LinkedTree> trees ) {
		this.childs.addAll( trees );
	}
	/**
	 * Ids come in pre-order (this node first, then each child's ids in list order); an id present
	 * in two places is listed twice.
	 */
	public Collection<Integer> getNodes() {
		List<Integer> result = new ArrayList<Integer>();
		result.add( this.getRoot() );
		
		if( !this.isLeaf() )
			for( LinkedTree c : childs ) {
				result.addAll( c.getNodes() );
			}
		else
			return result;
		
		return result;
	}
	/**
	 * Example: paths [1,2] scoring 1.5 and [1,3] scoring 2.5 with limit 1 keep only [1,3]. Keys
	 * are the cut-out chains, compared by identity because equals is not overridden, so each
	 * chosen path gets its own entry.
	 */
	public Map<LinkedTree,LinkedTree> splitTree( int limit ) {
		Map<List<Integer>,Double> map = getPaths();				
		int count = map.size() ;
		if( count > limit )
			count = limit ;
		
		List<Map.Entry<List<Integer>,Double>> mapList = new ArrayList<Map.Entry<List<Integer>,Double>>( map.entrySet() );
		Collections.sort(mapList, new Comparator<Map.Entry<List<Integer>,Double>>() {
			@Override
			public int compare(Map.Entry<List<Integer>, Double> o1, Map.Entry<List<Integer>, Double> o2) {
				// Negated so the entries sort by descending score.
				return -1 * o1.getValue().compareTo( o2.getValue() );
			}
		});
		List<List<Integer>> paths = new ArrayList<List<Integer>>();
		for( int i=0; i<count; i++) {
			paths.add( mapList.get(i).getKey() ) ;
		}
		Map<LinkedTree,LinkedTree> result = new HashMap<>();
		for( List<Integer> path : paths ) {
			Pair<LinkedTree, LinkedTree> parts = splitTree( path );
			result.put( parts.getPA() , parts.getPB() );
		} // for

		return result ;
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Pair<LinkedTree,LinkedTree> splitTree( List<Integer> path ) {
		// offset is a new chain holding just the path's nodes; compen is a deep copy of the whole
		// tree, pruned of leaves whose ids lie on that path.
		LinkedTree offset = subTree(path);
		LinkedTree compen = new LinkedTree(this);
		compen.removeChild( offset );
		
		return new Pair(offset, compen);
	}
	private LinkedTree subTree( List<Integer> path ) {
		LinkedTree result = null;
		
		int len = path.size();
		LinkedTree cursorOrg = this;  
		// Returns null for an empty path or for one not starting at this root's id.
		if( len > 0 && cursorOrg.getRoot() == path.get(0) ) { 
			result = new LinkedTree( cursorOrg.getRoot(),cursorOrg.getAlias(),cursorOrg.getName(),cursorOrg.getDescription(),cursorOrg.getTerminalWeight(),cursorOrg.getParentLinkWeight() );
			LinkedTree cursorRst = result;

			for( int i=1; i<len; i++ ) {
				// If no child matches path.get(i), the cursor stays put and the next id is looked
				// for among the same children.
				for( LinkedTree lt: cursorOrg.getChilds() ) {
					if( lt.getRoot() == path.get(i) ) {
						cursorOrg = lt;
						LinkedTree rt = new LinkedTree( cursorOrg.getRoot(),cursorOrg.getAlias(),cursorOrg.getName(),cursorOrg.getDescription(),cursorOrg.getTerminalWeight(),cursorOrg.getParentLinkWeight() );
						cursorRst.addChild( rt );
						cursorRst = rt;
					}
				}
			} // for
		} // if
		return result;
	}
	public Map<List<Integer>,Double> getPaths() {
		Map<List<Integer>,Double> map = new HashMap<>() ;
		// Seeding the map with the one-node path makes a leaf root yield {[root]: its terminal
		// weight}.
		List<Integer> root = Arrays.asList( getRoot() ) ;
		double weight = getTerminalWeight();
		map.put( root, weight) ;
		return getPaths( root, map );
	}
	private Map<List<Integer>,Double> getPaths( List<Integer> parent, Map<List<Integer>,Double> map ) {
		
		// Unboxing works only because the caller has already stored this path's score.
		double weight = map.get(parent);
		
		if( !this.isLeaf() ) {
			for( LinkedTree c : this.childs ) {
				List<Integer> seq = new ArrayList<>( parent );
				seq.add( c.getRoot() );
				// A path's score is its parent's score plus the child's terminal weight.
				map.put( seq, weight + c.getTerminalWeight() );
				c.getPaths( seq, map );
			} // for
			// Dropping the prefix once its children are added leaves only root-to-leaf paths.
			// Example: root 1 (0.5) with leaves 2 (1.0) and 3 (2.0) gives {[1,2]:1.5, [1,3]:2.5}.
			// Two children with the same id give the same key, and the later score wins.
			map.remove( parent );
		} // if
		else
			return map;

		return map ;
	}
	public static LinkedTree asLinkedTree( Tree<Integer,EdgeData> nt ) throws IOException {
		LinkedTree result = null;

		Collection<Integer> nodes = nt.getVertices();
		Collection<EdgeData> edges = nt.getEdges();
		NodeRepository repo = new NodeRepository();
		if( _DEBUG_5 ) {
			System.out.println("[DEBUG-5] 1. --- nodes: "+nodes);
			int count = 0;
			for( EdgeData edge : edges ) {
				System.out.println("[DEBUG-5]"+String.format(" 2.%d ---",++count)+edge);
			}
		}
		
		if( nodes.size() == 0 ) {
			throw new IllegalArgumentException("No nodes in the given tree");
		}
		// A lone vertex has no edge to read weights from, so it gets a terminal weight of 0.0 and
		// a link weight of -1.0.
		if( nodes.size() == 1 ) {
			int root = nodes.iterator().next();
			BaseVertex node = repo.getVertex(root);
			return new LinkedTree(root, node.getAlias(), node.getName(), node.getDesc(), 0.0d, -1.0d);
		}

		// trackTree removes from this set every node an edge points into; only the per-node trees
		// it returns are used here.
		Set<Integer> roots = new HashSet<>(nodes);
		Map<Integer,LinkedTree> treeTracker = trackTree( edges, repo, roots );
		
		int root = nt.getRoot();
		if( _DEBUG_5 ) { System.out.println("[DEBUG-5] 4.1 --- root: "+root); }
		// The JUNG tree's own root is used, not the set of roots left over.
		result = treeTracker.get(root);
		Set<Integer> touched = new HashSet<Integer>();
		touched.add(root);
		// trimLink changes the shared node objects, dropping any child whose id was already
		// reached, which breaks the two-way links added for undirected edges.
		result.trimLink(touched);
		if( _DEBUG_5 ) { System.out.println("[DEBUG-5] 4.2 --- tracker: "+result); }

		return result;		
	}
	/**
	 * Returns up to limit trees, highest sumWeight first; a limit of zero or less gives an empty
	 * list.
	 */
	public static List<LinkedTree> asLinkedTree( Tree<Integer,EdgeData> nt, int limit ) throws IOException {
		List<LinkedTree> result = new ArrayList<>();

		Map<LinkedTree,Double> map = asLinkedTrees ( nt );
		if( _DEBUG_5 ) {
			System.out.println("[DEBUG-5] Tree size: "+nt.getVertexCount() +" -- map size: "+map.size() );
		}
		
		int count = map.size() ;
		if( count > limit )
			count = limit ;
		
		List<Map.Entry<LinkedTree,Double>> mapList = new ArrayList<Map.Entry<LinkedTree,Double>>( map.entrySet() );
		Collections.sort(mapList, new Comparator<Map.Entry<LinkedTree,Double>>() {
			@Override
			public int compare(Map.Entry<LinkedTree, Double> o1, Map.Entry<LinkedTree, Double> o2) {
				return -1 * o1.getValue().compareTo( o2.getValue() );
			}
		});
		for( int i=0; i<count; i++ ) {
			result.add( mapList.get(i).getKey() );
		} // for

		return result;		
	}
	private static Map<LinkedTree,Double> asLinkedTrees( Tree<Integer,EdgeData> nt ) throws IOException {
		Map<LinkedTree,Double> result = new HashMap<>();
		
		int totalCount = nt.getVertexCount() ;
		if( _DEBUG_5 ) { System.out.println("[DEBUG-5] totalCount@LinkedTree: "+totalCount); }
		if( totalCount > 1 ) {
			Collection<Integer> nodes = nt.getVertices();
			Collection<EdgeData> edges = nt.getEdges();
			NodeRepository repo = new NodeRepository();
			
			Set<Integer> roots = new HashSet<>(nodes);
			if( _DEBUG_5 ) { System.out.println("[DEBUG-5] roots@LinkedTree: "+roots); }
			Map<Integer,LinkedTree> treeTracker = trackTree( edges, repo, roots );

			// Each remaining root is a node that no edge points into; its trimmed tree is scored
			// by the sum of its terminal weights.
			for( int root : roots ) {
				LinkedTree l = treeTracker.get(root);
				Set<Integer> touched = new HashSet<Integer>();
				touched.add(root);
				l.trimLink(touched);
				result.put( l , l.sumWeight() );
			}
		} // root count > 1
		else {
			// With one vertex, the single tree gets a fixed score of 1.0; with no vertex,
			// asLinkedTree throws IllegalArgumentException.
			result.put( asLinkedTree(nt) , 1.0d );
		}
		
		return result ;
	}
	/**
	 * Builds one LinkedTree per node id named by an edge and links them by direction. Each node
	 * that becomes a child is removed from roots, which is changed in place.
	 */
	private static Map<Integer,LinkedTree> trackTree( Collection<EdgeData> edges, NodeRepository repo, Set<Integer> roots ) throws IOException {
		Map<Integer,LinkedTree> treeTracker = new HashMap<Integer,LinkedTree>();
		if( _DEBUG_5 ) { System.out.println("[DEBUG-5] 3.1 ---Roots : "+roots+" -- Edges : "+edges); }
		for( EdgeData edge : edges ) {
			int parent = edge.getParentId();
			int child = edge.getChildId();
			
			// A node takes its weights from the first edge that names it; later edges only add
			// links.
			if( !treeTracker.containsKey(parent) )
				treeTracker.put(parent, unitTree(repo, parent, edge));
			if( !treeTracker.containsKey(child) )
				treeTracker.put(child, unitTree( repo, child,edge) );
			
			LinkedTree parentTree = treeTracker.get(parent);
			LinkedTree childTree = treeTracker.get(child);
			
			EdgeDirection ed = edge.getDirection();
			switch(ed) {
				case PARENT_TO_CHILD :
					parentTree.addChild(childTree);
					roots.remove(child);
					break;
				case CHILD_TO_PARENT :
					childTree.addChild(parentTree);
					roots.remove(parent);
					break;
				// Undirected and two-way edges link both nodes to each other, a cycle that
				// trimLink must break before any recursive walk such as sumWeight.
				case NO_DIRECTION :
				case BOTH_DIRECTION :
					parentTree.addChild(childTree);
					roots.remove(child);
					childTree.addChild(parentTree);
					roots.remove(parent);
					break;
				default :
					break;
			}
		}
		if( _DEBUG_5 ) { System.out.println("[DEBUG-5] 3.2 ---Roots : "+roots+" -- Edges : "+edges); }

		return treeTracker ;
	}
	private static LinkedTree unitTree( NodeRepository repo, int nid, EdgeData edge ) throws IOException {
		BaseVertex node = repo.getVertex(nid);
		
		// The parent and the child built from this edge both take its child_weight as terminal
		// weight and its parent_weight as link weight; a missing attribute becomes -1.
		Integer childWeight = edge.get("child_weight", Integer.class);
		Integer parentWeight = edge.get("parent_weight", Integer.class);
		if( childWeight==null ) childWeight = -1;
		if( parentWeight==null ) parentWeight = -1;
		
		return new LinkedTree(nid,node.getAlias(),node.getName(),node.getDesc(),childWeight,parentWeight);
	}
	
	/**
	 * Recursive sum of terminal weights over the subtree; it needs an acyclic tree, so call it
	 * after trimLink.
	 */
	public double sumWeight() {
		double result = this.getTerminalWeight() ;
		for( LinkedTree l : childs ) {
			result += l.sumWeight() ;
		}
		return result;
	}
	/**
	 * Scales both weights of every node in place and returns this for chaining; a node reachable
	 * twice is scaled twice.
	 */
	public LinkedTree multiplyWeight( double factor ) {
		this.terminalWeight *= factor ;
		this.parentLinkWeight *= factor ;

		for( LinkedTree l : childs ) {
			l.multiplyWeight( factor ) ;
		}
		return this;
	}
	/**
	 * Depth-first: a child whose id is already in touched is dropped, otherwise its id is added
	 * and it is trimmed in turn, so each id survives once, at its first visit. Example: A with
	 * child B whose child is A, seeded with {A}, becomes A -> B. Iterating a copy lets children be
	 * removed inside the loop.
	 */
	public LinkedTree trimLink( Set<Integer> touched ) {
		LinkedTree result = this ;
		if ( !isLeaf() ) {
			for( LinkedTree child : new ArrayList<LinkedTree>(childs) ) {
				if( touched.contains(child.getRoot()) )
					childs.remove(child);
				else {
					touched.add(child.getRoot());
					child.trimLink(touched);
				}
			}
		}

		return result;
	}
	/**
	 * Always returns this, because trimHybrid returns the parent passed in. Looping over a
	 * snapshot means subtrees lifted into this node during the loop are not checked against it.
	 */
	public LinkedTree trimText() { 
		LinkedTree result = this ;
		
		if ( !isLeaf() ) {
			for( LinkedTree child : new ArrayList<LinkedTree>(childs) ) {
				result = trimText( this, child );		
			}
		} // if
		
		return result;
	}
	private LinkedTree trimText( LinkedTree parent, LinkedTree child ) {
		return trimHybrid(parent, child);
	}
	/**
	 * When UniHash reports parent and child as composited, the child is removed by id; if it has
	 * children, they are first trimmed and moved up to the parent. Otherwise a non-leaf child is
	 * trimmed in place.
	 */
	private LinkedTree trimHybrid( LinkedTree parent, LinkedTree child ) {
		LinkedTree result = parent ;
		
		if ( child.isLeaf() ) {
			if( isComposited(parent.getRoot(),child.getRoot()) )
				parent.removeChild(child.getRoot());
		}
		else {
			if( isComposited(parent.getRoot(),child.getRoot()) ) {
				child.trimText();
				if( !child.isLeaf() ) {
					for( LinkedTree t : child.getChilds() ) {
						parent.addChild(t.trimText( ));
					}
				}
				// Removes every direct child with this id, not just this one.
				parent.removeChild(child.getRoot());
			} // if
			else {
				child.trimText();
			}
		} // else
		
		return result;
	}

	private boolean isComposited ( int parent, int child ) {
		return unihash.isComposited(parent, child);
	}
	
	public boolean isLeaf() {
		boolean result = false ;
		if ( childs == null || childs.size() == 0 )  result = true ;
		return result;
	}
	/**
	 * Prunes every descendant leaf whose id occurs in the given subtree, repeating passes until
	 * one removes nothing, since pruning leaves can turn their parents into leaves. Example:
	 * A->B->C minus {A,B,C} removes C, then B, then nothing, and leaves A; this tree's own node is
	 * never removed.
	 */
	public LinkedTree removeChild( LinkedTree child ) {
		Collection<Integer> nodes = child.getNodes();
		
		int count = 0 ;
		do {
			count = removeChild(nodes);
		} while( count > 0 );
			
		return this;
	}
	private int removeChild( Collection<Integer> nodes ) {
		int result=0;

		Set<LinkedTree> tset = new HashSet<>();
		for( LinkedTree t : childs ) {
			if( t.isLeaf() ) {
				if( nodes.contains(t.getRoot()) )
					tset.add(t) ;
			}
			else {
				// A subtree emptied here is removed only on the next pass.
				result += t.removeChild( nodes );
			}
		}

		result += tset.size() ;
		this.childs.removeAll(tset);

		return result ;
	}
	/**
	 * Only direct children are checked; deeper nodes with the same id remain.
	 */
	public LinkedTree removeChild( int child  ) {
		Set<LinkedTree> tset = new HashSet<>();
		
		for( LinkedTree t : childs ) {
			if( t.getRoot() == child ) {
				tset.add(t);
			}
		}

		this.childs.removeAll(tset);
		
		return this;
	}
	@Override
	public String toString() {
		return new StringBuilder().append("LinkedTree [").append(TreeXmlUtil.tree2Text(this)).append("]").toString(); 
	}
}
