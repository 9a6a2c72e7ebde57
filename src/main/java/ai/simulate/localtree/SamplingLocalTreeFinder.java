/*
 * Builds local trees by sampling. extractStructs runs one LookupPotentialStructMapper per sentence
 * through a PRCalcContainer with a sorting reducer, giving one weighted random collection of
 * candidate structure entries per sentence position. generateInitSeeds then draws a capped number
 * of samples, each holding one entry per position. The subclass's generateLocalTrees turns those
 * samples into the result. generateGraphs gives subclasses a second mapper and reducer run over
 * the samples that yields directed graphs. The tables and the uid limit given to the constructor
 * are shared by every lookup mapper.
 */
package ai.simulate.localtree;

import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructProbEntry;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.asynchron.WordStructProbEntry;
import ai.edge.impl.EdgeData;
import ai.learning.text.SubstitutionString;
import ai.mr.IRContainer;
import ai.mr.container.PRCalcContainer;
import ai.simulate.AiGlobalSim;
import ai.simulate.montecarlo.MonteCarloSimulator;
import ai.utils.struct.RandomCollection;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

@SuppressWarnings("unused")
public abstract class SamplingLocalTreeFinder extends BaseLocalTreeFinder {
    /**
     * Verbosity flags, each set when AiGlobalSim._DEBUG_LEVEL is at least its number; they are
     * fixed when the class loads.
     */
    private static boolean      _DEBUG_1    = false;
    private static boolean      _DEBUG_2    = false;
    private static boolean      _DEBUG_3    = false;
    private static boolean      _DEBUG_4    = false;
    private static boolean      _DEBUG_5    = false;
    static {
        if (AiGlobalSim._DEBUG_LEVEL >= 5) {
            _DEBUG_5 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 4) {
            _DEBUG_4 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 3) {
            _DEBUG_3 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 2) {
            _DEBUG_2 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 1) {
            _DEBUG_1 = true;
        }
    }

    private StructWordProbTable  wordTable;
    private StructNodeFreqTable nodeTable;
    /**
     * Passed to every lookup mapper together with the three tables.
     */
    private Collection<Integer> limit;
    private IndexedFrequencyTable<Double> structFreq;

    /**
     * Scales computePermutations(sampler) to give the upper bound on the sample count.
     */
    private static final int _SEARCH_MULTIPLIER     = 8;

    /**
     * Constructor
     * @param simulator         the parent simulator
     * @param wordTable         the word table
     * @param nodeTable         the node table
     * @param limit             the limit of the uids to look up
     * @param structFreq        the struct frequency table
     */
    public SamplingLocalTreeFinder(MonteCarloSimulator simulator,
                                StructWordProbTable wordTable,
                                StructNodeFreqTable nodeTable,
                                Collection<Integer> limit,
                                IndexedFrequencyTable<Double> structFreq) {
        super(simulator);

        this.wordTable  = wordTable;
        this.nodeTable  = nodeTable;
        this.limit = limit;
        this.structFreq = structFreq;
    }

    @Override
    public double
    findFrequency(String lookup) {
        // Answers from the structure frequency table given to the constructor.
        return this.structFreq.getFrequency(lookup);
    }

    public StructWordProbTable getWordTable() {
        return this.wordTable;
    }

    public StructNodeFreqTable getNodeTable() {
        return this.nodeTable;
    }

    public Collection<Integer> getLimit() {
        return limit;
    }


    public IndexedFrequencyTable<Double> getStructFreq() {
        return this.structFreq;
    }


    @Override
    public List<StructProbEntry>
    findTrees(List<? extends SubstitutionString> sentences, List<Double> weights) {
        List<RandomCollection<StructProbEntry>> sampler = this.extractStructs(sentences, weights);
        if (_DEBUG_3) {
            System.out.println(String.format(
                    "[DEBUG-3] Extracted %d samples for %d sentences",
                    sampler.size(), sentences.size()));
            for (int k = 0;k < sampler.size();k++) {
                RandomCollection<StructProbEntry> rand = sampler.get(k);
                System.out.println(String.format(
                        "[DEBUG-3] Extracted %d item for sentence: %s",
                        rand.size(), sentences.get(k)));
            }
        }
        // Draws at most AiGlobalSim.LOCAL_TREE_MAX_SAMPLE samples, possibly fewer after the cap in
        // generateInitSeeds.
        List<List<StructProbEntry>> startingSet = this.generateInitSeeds(sampler, AiGlobalSim.LOCAL_TREE_MAX_SAMPLE);

        return this.generateLocalTrees(startingSet);
    }

    /**
     * Every sample has one entry per sampler position, so sample positions line up with sentence
     * positions.
     */
    protected List<List<StructProbEntry>>
    generateInitSeeds(List<RandomCollection<StructProbEntry>> sampler, int amount) {
        //---Sampled
        //Generate cartesian
        long scope                                      = computePermutations(sampler);
        // Caps amount only when the scaled count is positive. If computePermutations returns 3,
        // scope is 24, so a requested 100 becomes 24 while a requested 10 stays 10. A zero count,
        // or a product that wraps past the long range into a negative value, leaves amount
        // unchanged.
        scope *= _SEARCH_MULTIPLIER;
        if (scope > 0 && amount >= scope) {
            amount                                      = (int) scope;
        }
        if (_DEBUG_3) {
            System.out.println("[DEBUG-3] Sample Size: " + amount);
        }
        List<List<StructProbEntry>>
                startingSet                             = new ArrayList<>();

        //---Sample from each position, or add a stub for empty positions
        for (int i = 0;i < amount;i++) {
            List<StructProbEntry> sample                = new ArrayList<>();
            for (RandomCollection<StructProbEntry> rc: sampler) {
                if (rc.size() > 0) {
                    // Drawn values must be WordStructProbEntry or the cast throws. The fields are
                    // set on a new entry, so each sample holds its own entry object, though the
                    // node set and word lists are passed on exactly as the getters return them.
                    WordStructProbEntry entry                   = (WordStructProbEntry) rc.next().getValue();
                    WordStructProbEntry sampled                 = new WordStructProbEntry();
                    sampled.setConditionalProb(entry.getConditionalProb());
                    sampled.setEncoding(entry.getEncoding());
                    sampled.setKid(entry.getKid());
                    sampled.setNodeSet(entry.getNodeSet());
                    sampled.setWords(entry.getWords());

                    sample.add(sampled);
                }
                else {
                    // The stub keeps the positions aligned. Its kid of STRUCT_KID_NONE makes
                    // generateGraphs skip it.
                    WordStructProbEntry stub = new WordStructProbEntry();
                    stub.setKid(AiGlobalSim.STRUCT_KID_NONE);
                    stub.setConditionalProb(0d);
                    stub.setWords(new ArrayList<>());
                    stub.setEncoding("");
                    stub.setNodeSet(new ArrayList<>());

                    sample.add(stub);
                }
            }

            if (_DEBUG_4) {
                System.out.println("[DEBUG-4] Sampled: " + sample);
            }

            startingSet.add(sample);
        }

        return startingSet;
    }

    /**
     * Each mapper gets the sentence index, and weights is read at the same index, so it needs at
     * least as many elements as sentences. Lombok's SneakyThrows lets checked exceptions from the
     * container escape without a throws clause. The try-with-resources block closes the container
     * once running returns.
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    protected List<RandomCollection<StructProbEntry>>
    extractStructs(List<? extends SubstitutionString> sentences, List<Double> weights) {
        List<RandomCollection<StructProbEntry>> result;
        try (IRContainer container = new PRCalcContainer()) {
            for (int current = 0;current < sentences.size();current++) {
                SubstitutionString s = sentences.get(current);
                Double weight = weights.get(current);
                container.registerMapper(
                        new LookupPotentialStructMapper(
                                this.wordTable, this.nodeTable, this.structFreq,
                                s, weight, this.limit, current));
            }

            container.registerReducer(new SortPotentialStructReducer());
            result = container.Init().running();
        }

        return result;
    }

    /**
     * Registers one mapper per kept entry, tagged with its sample index i. The reducer is given
     * the total sample count, even for samples whose entries were all skipped.
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    protected List<DirectedGraph<Integer, EdgeData>>
    generateGraphs(List<List<StructProbEntry>> entries) {
        if (_DEBUG_5) {
            System.out.println("[DEBUG-5] starting size: " + entries.size());
        }

        try (IRContainer container = new PRCalcContainer()) {
            for (int i = 0;i < entries.size();i++) {
                List<StructProbEntry> possibilities     = entries.get(i);
                for (StructProbEntry possibility: possibilities) {
                    WordStructProbEntry we              = (WordStructProbEntry) possibility;
                    // Entries whose kid is zero or negative get no mapper, except
                    // STRUCT_KID_BACKUP. The reducer still receives the full number of samples.
                    if (we.getKid() <= 0 &&
                            we.getKid() != AiGlobalSim.STRUCT_KID_BACKUP) {
                        continue;
                    }

                    container.registerMapper(new MergeToGraphMapper(we, i));
                }
            }

            container.registerReducer(new MergeToGraphReducer(entries.size()));
            return container.Init().running();
        }
    }

    /**
     * Turns the sampled lists, each with one entry per sentence position, into the list that
     * findTrees returns.
     */
    protected abstract List<StructProbEntry>
    generateLocalTrees(List<List<StructProbEntry>> entries);
}
