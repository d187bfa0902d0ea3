package com.almworks.structure.gantt.sandbox.history

import com.google.common.collect.Maps

/**
 * History tree stored as a map of node id to parent node id.
 */
data class HistoryTree(val nodes: MutableMap<Int, Int>) {

    fun put(id: Int, parentId: Int): HistoryTree {
        nodes[id] = parentId
        return this
    }

    /**
     * @return parent of [id], or null if there is none
     */
    fun parent(id: Int): Int? = nodes[id]

    fun keys(): Set<Int> = nodes.keys

    /**
     * Pairs are flattened, for example {3=1, 4=3} becomes "3 1 4 3", matching what of() parses.
     */
    fun serialize(): String =
            nodes.entries.joinToString(NODE_ENTRY_DELIMITER) {
                it.key.toString() + NODE_ENTRY_DELIMITER + it.value.toString()
            }

    companion object {

        const val NODE_ENTRY_DELIMITER = " "

        /**
         * @return gantt history tree from its entity format, or a new one if [data] is blank
         */
        fun of(data: String = ""): HistoryTree {
            if (data.isBlank()) {
                return HistoryTree(LinkedHashMap())
            } else {
                // Any non-integer token makes toInt throw NumberFormatException.
                val treeNodes = data.trim().split(NODE_ENTRY_DELIMITER)
                        .asSequence()
                        .map(String::toInt)
                        .toList()
                // Even positions are node ids and odd positions are parents, so "3 1 4 3" gives
                // {3=1, 4=3}.
                val evens = treeNodes.filterIndexed { index, _ -> index % 2 == 0}
                val odds = treeNodes.filterIndexed { index, _ -> index % 2 == 1}
                // zip drops a trailing id without a parent; a repeated id keeps its last parent.
                val map = evens.zip(odds).toMap(Maps.newHashMapWithExpectedSize<Int, Int>(evens.size))
                // Unlike the blank case, this map is not ordered, so serialize() may reorder
                // entries.
                return HistoryTree(map)
            }
        }
    }
}
