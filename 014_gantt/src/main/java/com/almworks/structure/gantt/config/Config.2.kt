package com.almworks.structure.gantt.config

import com.almworks.jira.structure.shared.util.seq
import com.atlassian.annotations.PublicApi

/**
 * Combines the per row providers created for each slice of this config into a single provider.
 */
@PublicApi
fun <T> Config<*>.aggregateProviders(
  create: (Slice<SliceParams>) -> ((rowId: Long) -> T)
): (rowId: Long) -> T? {
  return slices.aggregateProviders(create)
}

/**
 * Maps every row of every slice to the provider created for that slice; for a row in several slices the last one wins.
 *
 * @param create function of [Slice], returns a per row provider
 */
private fun <T, SliceType> List<Slice<SliceType>>.aggregateProviders(
  create: (Slice<SliceType>) -> ((rowId: Long) -> T)
): (rowId: Long) -> T? {
  // Each row maps to one provider; a later slice overwrites an earlier one for shared rows, so
  // slice order decides the result.
  val index = HashMap<Long, (Long) -> T>()
  forEach { slice ->
    val provider = create(slice)
    slice.rows.seq().forEach { rowId -> index[rowId] = provider }
  }
  // Rows in no slice get null rather than an exception, hence the nullable return type.
  return { rowId -> index[rowId]?.invoke(rowId) }
}

/**
 * Index marking the base slice, which sits outside the regular slice list.
 */
@PublicApi
const val BASE_SLICE_INDEX: Int = -1
