/*
 * Trie node whose children are keyed by the ints that MetadataCodepoint.getCodepoint returns for
 * successive positions; the node at the final position keeps the mapper.
 */
package app.core;

import android.util.SparseArray;

public final class SparseTree {

	public MetadataCodepoint keyMapper;
	public final SparseArray children;

	public SparseTree(int capacity) {
		children = new SparseArray(capacity);
	}

	/**
	 * Descends from position through length inclusive, creating missing children.
	 * Example: insert(m, 0, 2) visits positions 0, 1 and 2 and sets keyMapper on the third node.
	 */
	public final void insert(MetadataCodepoint mapper, int position, int length) {
		int key = mapper.getCodepoint(position);

		SparseArray children = this.children;

		SparseTree child = (SparseTree) children.get(key);
		boolean createChild = child == null;
		if (createChild) {
			child = new SparseTree(1);
			children.put(mapper.getCodepoint(position), child);
		}

		boolean moreChars = length > position;
		if (moreChars) {
			child.insert(mapper, position + 1, length);
		} else {
			child.keyMapper = mapper;
		}
	}
}
