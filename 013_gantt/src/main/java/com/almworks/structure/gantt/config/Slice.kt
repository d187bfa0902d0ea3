/*
 * Pairs a slice's row ids with its value and its position among the slices.
 */
package com.almworks.structure.gantt.config

import com.almworks.integers.LongList

data class Slice<out T>(
        val rows: LongList,
        val value: T,
        /**
         * @see [BASE_SLICE_INDEX]
         */
        val index: Int
)
