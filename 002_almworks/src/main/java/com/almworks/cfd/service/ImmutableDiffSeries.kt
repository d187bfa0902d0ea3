/*
 * Diff series whose data is a given navigable map from Long keys to Int diffs.
 */
package com.almworks.cfd.service

import java.util.NavigableMap

data class ImmutableDiffSeries(override val data: NavigableMap<Long, Int>) : DiffSeries
