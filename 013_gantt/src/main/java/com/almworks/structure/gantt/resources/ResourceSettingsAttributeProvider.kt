package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractItemAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader
import com.almworks.jira.structure.api.item.CoreItemTypes
import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.jira.timezone.TimeZoneManager
import com.atlassian.jira.user.ApplicationUser
import java.time.ZoneId

/**
 * The resources' attributes: a resource's settings in a gantt ([ResourceSpecs.RESOURCE_SETTINGS_ATTRIBUTE] with the
 * parameter "ganttId", as the resource attributes store them; none stored: no value) and a user resource's time zone
 * ([ResourceSpecs.USER_TIMEZONE_ATTRIBUTE], the user's zone in the host).
 */
class ResourceSettingsAttributeProvider(
    private val resourceAttributeProvider: ResourceAttributeProvider,
    private val timeZoneManager: TimeZoneManager
) : AttributeLoaderProvider {
    override fun createAttributeLoader(attributeSpec: AttributeSpec<*>, context: AttributeProviderContext): AttributeLoader<*>? = when {
        // The settings are served only when the spec has a ganttId parameter. Without it this
        // provider returns null.
        attributeSpec.`is`(ResourceSpecs.RESOURCE_SETTINGS, ResourceFormats.RESOURCE_SETTINGS_FORMAT) && attributeSpec.params.has(ResourceSpecs.GANTT_ID_PARAM) ->
            @Suppress("UNCHECKED_CAST")
            SettingsLoader(attributeSpec as AttributeSpec<ResourceAttributes>, attributeSpec.params.getLong(ResourceSpecs.GANTT_ID_PARAM))
        // This matches by equality with the full spec, so a variant with other parameters gets no
        // loader here.
        attributeSpec == ResourceSpecs.USER_TIMEZONE_ATTRIBUTE -> TimezoneLoader()
        else -> null
    }

    private inner class SettingsLoader(spec: AttributeSpec<ResourceAttributes>, private val ganttId: Long) : AbstractItemAttributeLoader<ResourceAttributes>(spec) {
        /**
         * Any item type is accepted. The store decides, by item identity, whether settings exist.
         */
        override fun isItemTypeSupported(itemType: String): Boolean = true

        /**
         * Reads one item through the batch call. An item missing from the result becomes an absent
         * value, not an error.
         */
        override fun loadValue(itemId: ItemIdentity, context: ItemAttributeContext): AttributeValue<ResourceAttributes> =
            AttributeValue.ofNullable(resourceAttributeProvider.load(ganttId, listOf(itemId))[itemId])

        /** The settings change with the chart's actions: read each time (the store keeps them cached). */
        override fun getCachingStrategy(): AttributeCachingStrategy = AttributeCachingStrategy.MUST_NOT
    }

    /**
     * Only user items are loaded, resolved to ApplicationUser.
     */
    private inner class TimezoneLoader : ItemClassAttributeLoader<ApplicationUser, ZoneId>(ResourceSpecs.USER_TIMEZONE_ATTRIBUTE, ApplicationUser::class.java, CoreItemTypes.USER) {
        /**
         * A user for whom the time zone manager gives no zone yields no value.
         */
        override fun getValue(item: ApplicationUser, context: ItemAttributeContext): AttributeValue<ZoneId> =
            AttributeValue.ofNullable(timeZoneManager.getTimeZoneforUser(item)?.toZoneId())
    }
}
