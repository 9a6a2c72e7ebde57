/*
 * Mutable holder pairing a matrix of long-term frequencies with a collection of prior trees whose
 * vertices are Integers and whose edges are EdgeData. The constructor and setters store references
 * as given, without checks.
 */
package ai.index.rank;

import ai.edge.impl.EdgeData;

import edu.uci.ics.jung.graph.Tree;

import java.util.Collection;

import org.ujmp.core.Matrix;

public class ClusterRankResult
{
	private Matrix longTermFreq;
	private Collection<Tree<Integer, EdgeData>> priorTree;

	public ClusterRankResult(Matrix longTermFreq, Collection<Tree<Integer, EdgeData>> priorTree)
	{
		this.longTermFreq = longTermFreq;
		this.priorTree = priorTree;
	}

	public Matrix getLongTermFreq()
	{
		return longTermFreq;
	}

	public void setLongTermFreq(Matrix longTermFreq)
	{
		this.longTermFreq = longTermFreq;
	}

	public Collection<Tree<Integer, EdgeData>> getPriorTree()
	{
		return priorTree;
	}

	public void setPriorTree(Collection<Tree<Integer, EdgeData>> priorTree)
	{
		this.priorTree = priorTree;
	}

}
