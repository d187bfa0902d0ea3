package com.almworks.structure.gantt.storage;

/**
 * Two-way mapping between rows and their positions in forest order; getIndex and getRow are
 * expected to be inverses, and parents are also addressed by index.
 */
public interface ForestIndex {
	/**
	 * Maps index in forest order to row.
	 * @param index index in forest order
	 * @return row
	 */
	long getRow(int index);

	/**
	 * Maps row to index in forest order.
	 * @param row row
	 * @return index in forest order
	 */
	int getIndex(long row);

	/**
	 * Returns index that is the parent of given index.
	 * @param index index of the node
	 * @return index of the parent node
	 */
	int getParentIndex(int index);
}
