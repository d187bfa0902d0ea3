/*
 * Models the user actions that edit the settings of one resource, each naming the resource item id
 * and, where it sets a value, carrying the new value or null. Because the class is sealed, these
 * six data classes are the only variants, so a when over them can be exhaustive. Value-setting
 * actions share one pair of description keys, and both discard actions override it with another
 * pair.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.ResourceSandboxFlag
import com.almworks.structure.gantt.rest.data.resources.RestResourceAvailability

/**
 * User actions changing the settings of a resource.
 */
sealed class AbstractResourceSettingsUserChange : SimpleDescriptionUserAction {

    /**
     * Identifies the resource each action targets.
     */
    abstract val resourceItemId: String

    /**
     * Message keys for the action and for its undo.
     */
    override val descriptionKey: String = "s.gantt.change.resource-settings"
    override val inverseDescriptionKey: String = "s.gantt.change.resource-settings.undo"

    /**
     * As data classes, equality and hashCode use only constructor properties, so two actions are
     * equal when the id and value match.
     */
    data class ResourceTimezoneChangeAction(
            override val resourceItemId: String,
            val timezone: String?
    ) : AbstractResourceSettingsUserChange()

    data class ResourceCalendarChangeAction(
            override val resourceItemId: String,
            val calendarId: Long?
    ) : AbstractResourceSettingsUserChange()

    data class ResourceCapacityChangeAction(
            override val resourceItemId: String,
            val capacity: Int?
    ) : AbstractResourceSettingsUserChange()

    data class ResourceAvailabilityChangeAction(
            override val resourceItemId: String,
            val availability: RestResourceAvailability?
    ) : AbstractResourceSettingsUserChange()

    /**
     * Carries no flags, unlike the field-specific discard below, so it singles out no setting.
     */
    data class DiscardAllResourceSettingsSandboxAction(override val resourceItemId: String) : AbstractResourceSettingsUserChange() {
        override val descriptionKey: String = "s.gantt.change.resource-settings.discard"
        override val inverseDescriptionKey: String = "s.gantt.change.resource-settings.reverted"
    }

    /**
     * The flags select which sandboxed settings to discard; the keys match the all-settings
     * variant, so descriptions don't tell the two apart.
     */
    data class DiscardResourceSettingsSandboxAction(
            override val resourceItemId: String,
            val field: AttributeFlags<ResourceSandboxFlag>
    ) : AbstractResourceSettingsUserChange() {
        override val descriptionKey: String = "s.gantt.change.resource-settings.discard"
        override val inverseDescriptionKey: String = "s.gantt.change.resource-settings.reverted"
    }
}
