/*
 * Pairs a list of rows with a value and an index.
 */
package com.almworks.structure.gantt.config

import com.almworks.integers.LongList
import com.atlassian.annotations.PublicApi

@PublicApi
data class Slice<T>(val rows: LongList, val value: T, val index: Int)
