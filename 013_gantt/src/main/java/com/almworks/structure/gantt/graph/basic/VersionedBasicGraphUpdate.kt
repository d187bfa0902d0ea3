/*
 * Pairs a graph update with the forest and item version it was computed from.
 */
package com.almworks.structure.gantt.graph.basic

import com.almworks.jira.structure.api.forest.VersionedForest
import com.almworks.jira.structure.api.pull.DataVersion

class VersionedBasicGraphUpdate(val graphUpdate: BasicGraphUpdate, val forest: VersionedForest, val itemsVersion: DataVersion)
