/*
 * Builds a fresh tracker on each call around the shared subscription service, then initialises it
 * with the structure, forest and specs before handing it back, so callers always receive a tracker
 * that is already initialised.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionService
import com.almworks.jira.structure.api.forest.VersionedForest

class AttributeChangeTrackerFactoryImpl(
    private val attributeSubscriptionService: AttributeSubscriptionService
) : AttributeChangeTrackerFactory {
    override fun create(structureId: Long, forest: VersionedForest, specs: List<AttributeSpec<*>>): AttributeChangeTracker {
        val tracker = AttributeChangeTracker(attributeSubscriptionService)
        tracker.init(structureId, forest, specs)
        return tracker
    }
}
