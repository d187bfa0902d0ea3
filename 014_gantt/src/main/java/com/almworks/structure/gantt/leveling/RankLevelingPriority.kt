/*
 * Compares leveling priorities by a nullable rank: a missing rank sorts before any rank, non-null
 * ranks sort in reverse string order, and a rank priority always compares greater than priorities
 * of other types.
 */
package com.almworks.structure.gantt.leveling

import kotlin.comparisons.nullsFirst
import kotlin.comparisons.reverseOrder

data class RankLevelingPriority(val rank: String?) : LevelingPriority {

    companion object {
        @JvmField
        val NO_RANK = RankLevelingPriority(null)

        private val COMPARATOR = nullsFirst(reverseOrder<String>())

        /**
         * Null ranks share the single NO_RANK instance.
         */
        @JvmStatic
        fun of(rank: String?): RankLevelingPriority = rank?.let { RankLevelingPriority(it) } ?: NO_RANK
    }

    override fun compareTo(other: LevelingPriority) =
        if (other is RankLevelingPriority) COMPARATOR.compare(rank, other.rank) else 1

    /**
     * The same value is returned for every rank.
     */
    override fun asInt() = 1000000001

    override fun asString() = rank ?: "";
}
