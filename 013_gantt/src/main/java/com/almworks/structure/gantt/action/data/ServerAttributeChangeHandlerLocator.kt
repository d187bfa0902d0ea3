/*
 * Builds, once at construction, a lookup from concrete change classes to the handler that applies
 * them, and fails at startup if any expected change class has no handler. Each handler registers
 * its own change type plus that type's direct sealed subclasses; callers then fetch the handler
 * for a change instance by its exact runtime class.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.exception.GanttException
import kotlin.reflect.KClass

class ServerAttributeChangeHandlerLocator(handlers: List<AttributeChangeHandler<*, *, *>>) :
    AttributeChangeHandlerLocator {
    /**
     * If two handlers claim the same class, toMap keeps the later one. For example, a handler
     * whose change type has sealed subclasses Create and Remove yields three entries: the parent,
     * Create and Remove.
     */
    private val handlersRegistry =
        handlers
            .flatMap { h -> (h.changeType.sealedSubclasses + h.changeType).map { it to h } }
            .toMap()
            .also {
                // Extra handled classes are accepted; only missing ones fail, and the message
                // lists them.
                if (!it.keys.containsAll(ALLOWED_CHANGES)) {
                    throw GanttException("Failed to load Attribute Change Action Handlers. Missed handlers: " + (ALLOWED_CHANGES - it.keys))
                }
            }

    /**
     * An unregistered class returns null; the cast checks only the handler class, since generic
     * arguments are erased.
     */
    override fun <Direct : AttributeChange, Reverse : AttributeChange, T> getAttributeChangeHandler(change: Direct): AttributeChangeHandler<Direct, Reverse, T>? =
        handlersRegistry[change::class] as? AttributeChangeHandler<Direct, Reverse, T>

    companion object {

        private val ATTRIBUTE_CHANGES = setOf(
            JiraSprintChange::class,
            SetJiraFieldChange::class,
            SetJiraSchedulingFieldChange::class,
            SetJiraAssigneeChange::class,
            SetJiraCascadeSelectChange::class,
            BarAttributesAOChange::class,
            LevelingDelayAOChange::class
        )

        private val DEPENDENCY_CHANGES = setOf(
            JiraDependencyChange.Create::class,
            JiraDependencyChange.Remove::class,
            InternalDependencyChange.Create::class,
            InternalDependencyChange.Remove::class
        )

        private val CONFLICT_CHANGES = setOf(
            ConflictChange.UnIgnore::class,
            ConflictChange.Ignore::class
        )

        private val RESOURCES_SETTINGS_CHANGES = setOf(
            ResourceAttributeAOChange::class
        )

        private val RESOURCE_LEVELING_CHANGES = setOf(
            ResourceLevelingDataChange.Apply::class,
            ResourceLevelingDataChange.Clear::class,
            ResourceLevelingDataChange.Store::class
        );

        private val ALLOWED_CHANGES: Set<KClass<out AttributeChange>> =
            ATTRIBUTE_CHANGES + CONFLICT_CHANGES + DEPENDENCY_CHANGES + RESOURCES_SETTINGS_CHANGES + RESOURCE_LEVELING_CHANGES
    }
}
