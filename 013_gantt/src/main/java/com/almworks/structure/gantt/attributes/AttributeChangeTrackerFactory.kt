/*
 * Creates an AttributeChangeTracker for a structure, a forest and a list of attribute specs.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.forest.VersionedForest

interface AttributeChangeTrackerFactory {
    fun create(structureId: Long, forest: VersionedForest, specs: List<AttributeSpec<*>>): AttributeChangeTracker
}
