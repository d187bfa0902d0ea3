package com.almworks.structure.gantt.baseline

/**
 * A key is either in bars or in duplicateBars; merge checks bars first.
 */
class SnapshotBaselineData(
    val bars: Map<String, BaselineBar>, // key is the serialized gantt item of the row
    // duplicate bars are bars sharing the same key, at least one of them a group bar
    val duplicateBars: Map<String, List<BaselineBar>>,
    val range: SnapshotTimestampRange // snapshot Min/Max
) : BaselineData()
