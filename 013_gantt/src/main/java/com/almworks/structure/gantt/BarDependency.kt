package com.almworks.structure.gantt

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.graph.basic.Edge
import com.almworks.structure.gantt.graph.basic.EdgeType
import com.almworks.structure.gantt.links.BarDependencyId
import com.almworks.structure.gantt.links.BarDependencyMask

/**
 * A dependency between two bars: its type, source and target rows, the link types that make it,
 * an error found for it on the chart, and its lag time (millis) with whether that lag is the
 * configured default. The mask says which of its parts are stored by the chart itself.
 */
data class BarDependency @JvmOverloads constructor(
    val type: Type,
    val sourceRow: Long,
    val targetRow: Long,
    val linkTypeIds: Set<ItemIdentity> = emptySet(),
    val error: DependencyError? = null,
    val lagTime: Long = 0,
    val isDefaultLagTime: Boolean = true,
    val mask: BarDependencyMask = BarDependencyMask.ALL
) {
    /**
     * This has no link types and no error; mask stays ALL.
     */
    constructor(type: Type, sourceRow: Long, targetRow: Long, lagTime: Long, isDefaultLagTime: Boolean) :
        this(type, sourceRow, targetRow, emptySet(), null, lagTime, isDefaultLagTime)

    /**
     * This has exactly one link type; mask stays ALL.
     */
    constructor(type: Type, sourceRow: Long, targetRow: Long, linkTypeId: ItemIdentity, lagTime: Long, isDefaultLagTime: Boolean) :
        this(type, sourceRow, targetRow, setOf(linkTypeId), null, lagTime, isDefaultLagTime)

    /**
     * The dependency's key on a chart: its rows and type.
     */
    val id: BarDependencyId
        get() = BarDependencyId(sourceRow, targetRow, type)

    /**
     * Dependency types in the order the configuration keys list them.
     */
    enum class Type(val shortName: String) {
        // Order is part of the format: id is the ordinal, and valueOf(int) indexes by it.
        // Reordering or inserting shifts every stored number.
        FINISH_TO_START("fs"),
        FINISH_TO_FINISH("ff"),
        START_TO_START("ss"),
        START_TO_FINISH("sf");

        /**
         * The type's number in the client's and the texts' keys ("s.gantt.dependency.type.+N"): its position here.
         */
        val id: Int get() = ordinal

        companion object {
            /**
             * An ordinal outside 0..3 throws ArrayIndexOutOfBoundsException.
             */
            @JvmStatic
            fun valueOf(ordinal: Int): Type = values()[ordinal]

            /**
             * Any edge type other than FS, FF, SS or SF throws IllegalArgumentException.
             */
            @JvmStatic
            fun of(edgeType: EdgeType): Type = when (edgeType) {
                EdgeType.FS -> FINISH_TO_START
                EdgeType.FF -> FINISH_TO_FINISH
                EdgeType.SS -> START_TO_START
                EdgeType.SF -> START_TO_FINISH
                else -> throw IllegalArgumentException("Not a dependency edge: $edgeType")
            }
        }
    }

    /**
     * Why a dependency cannot be kept on the chart as it is.
     */
    enum class DependencyError(val id: Int) {
        /**
         * Ids are given explicitly and start at 1, so reordering these constants keeps their
         * numbers.
         */
        GENERIC(1),
        GROUP_TO_MEMBER(2),
        MEMBER_TO_GROUP(3)
    }

    companion object {
        /**
         * Throws for non-dependency edges, as Type.of does. The mask is the default ALL.
         */
        @JvmStatic
        fun of(edge: Edge, error: DependencyError?): BarDependency =
            BarDependency(Type.of(edge.type), edge.source.rowId, edge.target.rowId, edge.linkTypeIds, error,
                edge.lagTime, edge.isDefaultLagTime)
    }
}
