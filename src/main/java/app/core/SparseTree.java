/*
 * Trie node whose children are keyed by the ints that MetadataCodepoint.getCodepoint returns for
 * successive positions; the node at the final position keeps the mapper.
 */
package app.core;

import android.util.SparseArray;

public final class SparseTree {

	public MetadataCodepoint keyMapper;
	public final SparseArray children;

	public SparseTree(int i) {
		SparseArray arr = new SparseArray(i);
		children = arr;
	}

	/**
	 * Descends from position codepoint through length inclusive, creating missing children.
	 * Example: insert(m, 0, 2) visits positions 0, 1 and 2 and sets keyMapper on the third node.
	 */
	public final void insert(MetadataCodepoint mapper, int codepoint, int length) {
		int i = mapper.getCodepoint(codepoint);

		SparseArray children = this.children;

		SparseTree child = (SparseTree) children.get(i);
		boolean createChild = child == null;
		if (createChild) {
			child = new SparseTree(1);
			children.put(mapper.getCodepoint(codepoint), child);
		}

		boolean moreChars = length > codepoint;
		if (moreChars) {
			child.insert(mapper, codepoint + 1, length);
		} else {
			child.keyMapper = mapper;
		}
	}
}
