package ai.dao.store;

import ai.bp.AiGlobalBP;
import ai.vertex.BaseVertex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the nodes of the knowledge base. They come from nodes.txt in AI_DIRS[0], one node a line:
 * nid, categories (comma-separated), name, alias, desc, separated by tabs. The file is read once on
 * first use and shared by every instance.
 */
public class NodeRepository {

	private static Map<Integer, BaseVertex> nodes;
	private static Map<String, List<Integer>> categories;

	private static synchronized Map<Integer, BaseVertex> load() {
		if (nodes == null) {
			Map<Integer, BaseVertex> byId = new LinkedHashMap<>();
			Map<String, List<Integer>> byCategory = new HashMap<>();
			for (String[] f : readRecords("nodes.txt")) {
				int nid = Integer.parseInt(f[0].trim());
				byId.put(nid, new BaseVertex(nid, f[2], f[3], f[4]));
				for (String c : f[1].split(",")) {
					byCategory.computeIfAbsent(c.trim(), k -> new ArrayList<>()).add(nid);
				}
			}
			categories = byCategory;
			nodes = byId;
		}
		return nodes;
	}

	/**
	 * The records of a knowledge-base file in AI_DIRS[0]: UTF-8, one record a line, fields separated
	 * by tabs; blank lines are skipped.
	 */
	public static List<String[]> readRecords(String fileName) {
		List<String[]> records = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(Paths.get(AiGlobalBP.AI_DIRS[0], fileName), StandardCharsets.UTF_8)) {
				if (!line.isBlank()) {
					records.add(line.split("\t", -1));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return records;
	}

	/** The ids of the nodes in the category; empty for an unknown category. */
	public Collection<Integer> findNodesByCategory(String category) {
		load();
		return new ArrayList<>(categories.getOrDefault(category, new ArrayList<>()));
	}

	public BaseVertex getVertex(int nid) throws IOException {
		BaseVertex v = load().get(nid);
		if (v == null) {
			throw new IOException("Unknown node " + nid);
		}
		return v;
	}

	/** Every stored node, in file order. */
	public Collection<BaseVertex> findAll() {
		return new ArrayList<>(load().values());
	}
}
