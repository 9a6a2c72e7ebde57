/*
 * Holds a structure dictionary entry alongside the tree and the support score, which are handed to
 * the base search result.
 */
package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.index.unindex.impl.StructureDictEntry;

import edu.uci.ics.jung.graph.Tree;

public class QATreeSearchResult extends TreeSearchResult {
	
	private StructureDictEntry struct;
	
	public QATreeSearchResult(Tree<Integer, EdgeData> tree, StructureDictEntry entry,double sup) {
		super(tree, sup);
		this.struct = entry;
	}
	
	public StructureDictEntry getStruct(){
		return this.struct;
	}
	
}
