/*
 * Stores items under strings of 1 and 0 in a compressed binary trie and looks them up with query
 * strings in which X stands for either symbol. Each TreeNode has an in edge and an out edge, each
 * labelled with a run of symbols that begins with its side's symbol. Insertion follows the labels
 * and splits an edge where the new path departs from it, and leaves keep both their items and
 * their full path. checkTree walks the labels from the root and reports any leaf whose
 * concatenated path differs from the one it stored. Queries follow matching labels, fork at each X
 * and return the union of the leaf lists reached.
 */
package uk.valvinex.metricbitblaster.experimental.al;

import java.util.ArrayList;
import java.util.List;

public class PrefixTree<T> {
	public static final String IN = "1";
	public static final String OUT = "0";
	public static final String UNKNOWN = "X";

	private TreeNode root = new TreeNode();

	/**
	 * The item goes into a fresh list that the leaf keeps; a later add with the same path appends
	 * to that list.
	 */
	public void add(T data, String pathAsBooleanString) throws Exception {
		List<T> list = new ArrayList<>();
		list.add(data);
		insert(root, list, pathAsBooleanString, 0);
	}

	public void checkTree() {
		checkTree(root, "");
	}

	private void checkTree(TreeNode node, String path) {
		if (node == null) { // end of path
			return;
		}
		if (node instanceof LeafNode) {
			LeafNode ln = (LeafNode) node;
			if (!path.equals(ln.path)) {
				System.out.println("Error: Leaf nav path = " + path + " stored path = " + ln.path);
			}
		} else {
			checkTree(node.in, path + node.inPrefix);
			checkTree(node.out, path + node.outPrefix);
		}
	}

	public List<T> query(String queryString) throws Exception {
		return query(root, queryString, 0);
	}

	/**
	 * Reaching a leaf ends insertion whatever symbols remain; otherwise the symbol at pathIndex
	 * picks the edge, and anything other than 1 or 0 throws.
	 */
	private void insert(TreeNode node, List<T> list, String pathAsBooleanString, int pathIndex) throws Exception {
		if (node instanceof LeafNode) {
			LeafNode leaf = (LeafNode) node;
			if (leaf.data == null) {
				leaf.data = list;
			} else {
				leaf.data.addAll(list);
			}
		} else if (pathAsBooleanString.startsWith(IN, pathIndex)) {
			insertIn(node, list, pathAsBooleanString, pathIndex);
		} else if (pathAsBooleanString.startsWith(OUT, pathIndex)) {
			insertOut(node, list, pathAsBooleanString, pathIndex);
		} else {
			throw new Exception("malformed insertion string:" + pathAsBooleanString);
		}
	}

	private void insertOut(TreeNode node, List<T> list, String pathAsBooleanString, int pathIndex) throws Exception {
		if (node.outPrefix == null) {
			// An empty edge takes the whole rest of the path as its label, so the label begins
			// with 0 here.
			node.outPrefix = pathAsBooleanString.substring(pathIndex);
			node.out = new LeafNode<>(list, pathAsBooleanString);
		} else {
			String current_prefix = node.outPrefix;
			String common_prefix = findLongestPrefix(current_prefix, pathAsBooleanString.substring(pathIndex));
			// The whole label matched, so descend and skip past it.
			if (common_prefix.equals(current_prefix)) {
				insert(node.out, list, pathAsBooleanString, pathIndex + common_prefix.length());

			} else {
				node.outPrefix = common_prefix;
				node.out = insertRewrite(list, pathAsBooleanString, pathIndex, current_prefix, common_prefix, node.out);
			}
		}
	}

	private void insertIn(TreeNode node, List<T> list, String pathAsBooleanString, int pathIndex) throws Exception {
		if (node.inPrefix == null) {
			// An empty edge takes the whole rest of the path as its label, so the label begins
			// with 1 here.
			node.inPrefix = pathAsBooleanString.substring(pathIndex);
			node.in = new LeafNode<>(list, pathAsBooleanString);
		} else {
			String current_prefix = node.inPrefix;
			String common_prefix = findLongestPrefix(current_prefix, pathAsBooleanString.substring(pathIndex));
			if (common_prefix.equals(current_prefix)) {
				insert(node.in, list, pathAsBooleanString, pathIndex + common_prefix.length());

			} else {
				node.inPrefix = common_prefix;
				node.in = insertRewrite(list, pathAsBooleanString, pathIndex, current_prefix, common_prefix, node.in);
			}
		}
	}

	// Splits an edge at the common prefix: old_node is hung below a new
	// intermediate node, and the new data is inserted from that node.
	private TreeNode insertRewrite(List<T> list, String pathAsBooleanString, int pathIndex, String current_prefix,
			String common_prefix, TreeNode old_node) throws Exception {
		TreeNode new_node = new TreeNode();
		// Label 1100 and remaining path 1010 share 1: the remainder 100 hangs on the new node's in
		// side and the new data continues from 010 on its out side as a new leaf. If the new path
		// ends inside the label, insert reaches the new node with no symbols left and throws.
		String prefix_remainder = current_prefix.substring(common_prefix.length());
		if (prefix_remainder.startsWith(IN)) {
			new_node.inPrefix = prefix_remainder;
			new_node.in = old_node;
		} else {
			new_node.outPrefix = prefix_remainder;
			new_node.out = old_node;
		}
		insert(new_node, list, pathAsBooleanString, pathIndex + common_prefix.length());
		return new_node;
	}

	/**
	 * Returns the shared leading symbols, so 1100 and 1010 give 1, and the shorter string whole
	 * when it is a prefix of the other.
	 */
	private String findLongestPrefix(String a, String b) {
		int minLength = Math.min(a.length(), b.length());
		for (int i = 0; i < minLength; i++) {
			if (a.charAt(i) != b.charAt(i)) {
				return a.substring(0, i);
			}
		}
		return a.substring(0, minLength);
	}

	private List<T> query(TreeNode node, String queryString, int pathIndex) throws Exception {
		if (node instanceof LeafNode) {
			// A copy, so the forking below can addAll into it without changing the stored list.
			return new ArrayList<>(((LeafNode) node).data);
		}
		if (queryString.startsWith(IN, pathIndex)) {
			return queryIn(node, queryString, pathIndex);		
		} else if (queryString.startsWith(OUT, pathIndex)) {
			return queryOut(node, queryString, pathIndex);				
		} else if (queryString.startsWith(UNKNOWN, pathIndex)) {
			// Meta code: X matches both 1 and 0
			// Fork search down both paths
			List<T> results1 = queryIn(node, queryString.replaceFirst(UNKNOWN, IN), pathIndex);
			// queryEdge has replaced every X before pathIndex, so replaceFirst changes the X at
			// pathIndex.
			List<T> results2 = queryOut(node, queryString.replaceFirst(UNKNOWN, OUT), pathIndex);
			// Null means that side had no matching edge; when both sides are null the result is
			// null, as it is for a query on an empty tree.
			if (results1 == null) {
				return results2;
			} else if (results2 != null) {
				results1.addAll(results2);
			}
			return results1;
		}
    throw new Exception("Illegal symbol in query string: "+queryString+"  ref: "+pathIndex+" node: "+node.getClass());
	}

	private List<T> queryIn(TreeNode node, String queryString, int pathIndex) throws Exception {
		// No edge on this side gives null, not an empty list.
		if (node.inPrefix == null) {
			return null;
		}
		return queryEdge(node.inPrefix, node.in, queryString, pathIndex);

	}
	private List<T> queryOut(TreeNode node, String queryString, int pathIndex) throws Exception {
		if (node.outPrefix == null) {
			return null;
		}
		return queryEdge(node.outPrefix, node.out, queryString, pathIndex);
	}

	// Moves past an edge label: an X in the query takes the label's symbol, and any other symbol
	// that differs from the label means nothing below the edge matches.
	private List<T> queryEdge(String label, TreeNode child, String queryString, int pathIndex) throws Exception {
		char[] symbols = queryString.toCharArray();
		// Stops at the end of the query string as well as the label.
		for (int i = 0; i < label.length() && pathIndex + i < symbols.length; i++) {
			if (symbols[pathIndex + i] == UNKNOWN.charAt(0)) {
				symbols[pathIndex + i] = label.charAt(i);
			} else if (symbols[pathIndex + i] != label.charAt(i)) {
				return null;
			}
		}
		return query(child, new String(symbols), pathIndex + label.length());
	}

	/**
	 * A null prefix means there is no edge on that side.
	 */
	private class TreeNode {
		public TreeNode in = null;
		public String inPrefix = null;
		public TreeNode out = null;
		public String outPrefix = null;		
	}

	/**
	 * path holds the full insertion string, which checkTree compares with the path walked.
	 */
	private class LeafNode<T> extends TreeNode {
		public List<T> data;
		public String path;
		public LeafNode(List<T> data, String path) {
			super();
			this.data = data;
			this.path = path;
		}
	}
}
