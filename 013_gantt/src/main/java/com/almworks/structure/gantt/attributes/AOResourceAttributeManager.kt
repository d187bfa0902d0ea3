/*
 * Stores per-gantt resource attributes (time zone, work calendar, default capacity, availability)
 * in database rows keyed by gantt id and resource item id, and serves them through a cache that
 * holds one map per gantt. Reads go through the cache, whose loader turns each row into
 * ResourceAttributes and honours the clear flags on that row. For a sandbox gantt, its map is laid
 * over its main gantt's map field by field, as the sandbox flags direct. Every write, user-key
 * rename or gantt deletion first changes rows and then invalidates that gantt's cache entry, and
 * writes also report the changed items to the item tracker.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.resources.ResourceAttributeChange
import com.almworks.structure.gantt.resources.db.ResourceAvailabilityDbDto
import com.almworks.structure.gantt.util.JsonUtil
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.AOHelper.whereEq
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.gantt.getExistingGantt
import com.almworks.structure.gantt.gantt.isSandbox
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.resources.ResourceAttributeProvider
import com.almworks.structure.gantt.resources.ResourceAttributes
import com.almworks.structure.gantt.resources.ResourceAvailability
import com.almworks.structure.gantt.services.deletion.GanttDeletionHandler
import com.almworks.structure.gantt.storage.entity.ResourceAttributesAO
import com.almworks.structure.gantt.user.anonymize.GanttAnonymizeEntry
import com.almworks.structure.gantt.user.anonymize.GanttUserKeyChangedHandler
import com.atlassian.jira.user.ApplicationUser
import com.google.common.collect.ImmutableList
import net.java.ao.DBParam
import java.text.ParseException
import java.time.ZoneId

/**
 * Gives null when the change or its availability is null, so the column is written as null;
 * otherwise the availability is stored as JSON of its database DTO.
 */
fun ResourceAttributeChange.Availability?.toJson(): String? {
    return this?.availability?.let { JsonUtil.toJson(ResourceAvailabilityDbDto.fromModel(it)) }
}

class AOResourceAttributeManager(private val helper: AOHelper,
                                 private val itemTracker: ItemTracker,
                                 private val idFactory: GanttIdFactory,
                                 private val ganttManager: GanttManager,
                                 private val structurePluginHelper: StructurePluginHelper,
                                 syncToolsFactory: SyncToolsFactory) : ResourceAttributeProvider, GanttUserKeyChangedHandler, GanttDeletionHandler, CachingComponent {

    /**
     * Maps a gantt id to that gantt's resource attributes keyed by item identity; entries are
     * built lazily by loadResourceAttributes and must be invalidated after any row change for that
     * gantt.
     */
    private val cache: Cache<Long, Map<ItemIdentity, ResourceAttributes>>

    init {
        cache = syncToolsFactory.getCache("GanttIdToResourceAttributes", CommonCacheSettings.slowlyExpiring("structure.gantt.resourceAttributes.cache.timeout")) { ganttId -> loadResourceAttributes(ganttId) }
    }

    /**
     * Returns only the requested items; for a sandbox gantt, an item present in both maps is
     * merged so sandboxed fields come from the sandbox row and the rest from the main gantt, while
     * an item found in only one map is returned as it is.
     */
    override fun load(ganttId: Long, resourceItemIds: Collection<ItemIdentity>): Map<ItemIdentity, ResourceAttributes> {
        // A set gives constant-time membership checks in the filters below.
        val resourceItemIdsSet = HashSet(resourceItemIds)
        val gantt = ganttManager.getExistingGantt(ganttId)
        return try {
            val mainAttributes = cache[gantt.mainGanttId].filterKeys { it in resourceItemIdsSet }
            if (gantt.isSandbox()) {
                val sandboxAttributes = HashMap(cache[gantt.id].filterKeys { it in resourceItemIdsSet })
                // HashMap.merge passes the sandbox value already in the map first and the main
                // value second, matching mergeResourceSettings(sandbox, main); for a key missing
                // from the sandbox map it simply puts the main value.
                mainAttributes.forEach { (itemIdentity, resourceAttributes) ->
                    sandboxAttributes.merge(itemIdentity, resourceAttributes, AOResourceAttributeManagerLoadClosure2x1(this))
                }
                sandboxAttributes
            } else mainAttributes
        } catch (ex: Cache.LoadException) {
            logger.warn("failed to load resource items for ganttId: " + ganttId, ex)
            // A load failure that has a cause is rethrown as that cause; only a failure without a
            // cause ends in an empty map.
            ex.cause?.let { throw it }
            emptyMap()
        }
    }

    /**
     * Applies the changes to the one row for this gantt and item, creating the row if absent, and
     * returns the values those same attributes had before, with nulls where no row existed.
     */
    override fun updateOrCreate(ganttId: Long, resourceItemId: ItemIdentity, changes: List<ResourceAttributeChange>): List<ResourceAttributeChange> {
        val itemIdStr = resourceItemId.toString()
        val itemIdHash = getItemIdHash(itemIdStr)
        // The hash column narrows the query, and the exact string comparison picks the right row
        // when different item ids share a hash.
        val resourceAttributesAO = helper.find(ResourceAttributesAO::class.java,
            whereEq("C_GANTT_ID", ganttId),
            whereEq("C_RESOURCE_ITEM_ID_HASH", itemIdHash)
        ).find { it.resourceItemId == itemIdStr }
        val isSandbox = ganttManager.getExistingGantt(ganttId).isSandbox()
        // Read before any change is applied, so the returned list holds the old values in the same
        // order and of the same kinds as changes.
        val oldSettings = resourceAttributesAO.getValues(changes, isSandbox)
        if (resourceAttributesAO == null) {
            val params = listOf(
                DBParam("C_GANTT_ID", ganttId),
                DBParam("C_RESOURCE_ITEM_ID", itemIdStr),
                DBParam("C_RESOURCE_ITEM_ID_HASH", itemIdHash)
            ) + changes.map {
                // Each change becomes one column value; columns with no change get no param in the
                // create call.
                when (it) {
                    is ResourceAttributeChange.Zone -> DBParam("C_ZONE_ID", it.zoneId?.id)
                    is ResourceAttributeChange.Calendar -> DBParam("C_CALENDAR_ID", it.calendarId)
                    is ResourceAttributeChange.Availability -> DBParam("C_AVAILABILITY", it.toJson())
                    is ResourceAttributeChange.DefaultCapacity -> DBParam("C_DEFAULT_CAPACITY", it.defaultCapacity)
                }
            }
            helper.create(ResourceAttributesAO::class.java, *params.toTypedArray())
            invalidateCache(ganttId)
        } else {
            changes.forEach {
                when (it) {
                    is ResourceAttributeChange.Zone -> resourceAttributesAO.zoneId = it.zoneId?.id
                    is ResourceAttributeChange.Calendar -> resourceAttributesAO.calendarId = it.calendarId
                    is ResourceAttributeChange.Availability -> resourceAttributesAO.availability = it.toJson()
                    is ResourceAttributeChange.DefaultCapacity -> {
                        val defaultCapacity = it.defaultCapacity
                        resourceAttributesAO.defaultCapacity = defaultCapacity
                        // Keeps the defaultCapacity inside the stored availability JSON in step
                        // with the column; if no availability JSON is stored, it stays null.
                        resourceAttributesAO.availability = JsonUtil.fromJson(resourceAttributesAO.availability, ResourceAvailabilityDbDto::class.java)?.copy(defaultCapacity = defaultCapacity)?.let { JsonUtil.toJson(it) }
                    }
                }
            }
            AOHelper.save(resourceAttributesAO)
            // The cache is invalidated on both the update path and the create path, so no cached
            // map for this gantt stays as it was.
            invalidateCache(ganttId)
        }
        // Reports both the resource item and the gantt as changed, so anything depending on either
        // sees the new attributes.
        itemTracker.recordChanges(ImmutableList.of(resourceItemId, idFactory.gantt(ganttId)))
        return oldSettings
    }

    /**
     * Builds the cache value for one gantt: rows whose item id does not parse are logged and
     * skipped, and if two rows parse to the same identity, the later one wins in toMap.
     */
    private fun loadResourceAttributes(ganttId: Long): Map<ItemIdentity, ResourceAttributes> {
        val gantt = ganttManager.getExistingGantt(ganttId)
        return helper.find(ResourceAttributesAO::class.java, whereEq("C_GANTT_ID", ganttId)).mapNotNull {
            val itemIdentity = try {
                ItemIdentity.parse(it.resourceItemId)
            } catch (ex: ParseException) {
                logger.warn("Failed to parse itemIdentity: $it", ex)
                return@mapNotNull null
            }
            itemIdentity to toResourceSettings(it, gantt.isSandbox())
        }.toMap()
    }

    /**
     * Turns one row into ResourceAttributes and drops each stored value whose CLEAR flag is set; a
     * null flags column counts as no flags.
     */
    private fun toResourceSettings(resourceAttributesAO: ResourceAttributesAO, isSandbox: Boolean): ResourceAttributes {
        val resourceAvailability: ResourceAvailability? = resourceAttributesAO.availability?.let { JsonUtil.fromJson(it, ResourceAvailabilityDbDto::class.java) }?.let { ResourceAvailabilityDbDto.toModel(it) }
        val flags: AttributeFlags<ResourceAttributeFlag> = fromBitVector(resourceAttributesAO.attributeFlags ?: 0)
        val zoneId = resourceAttributesAO.zoneId?.takeUnless { ResourceAttributeFlag.CLEAR_ZONE_ID in flags }?.let { ZoneId.of(it) }
        val calendarId = resourceAttributesAO.calendarId?.takeUnless { ResourceAttributeFlag.CLEAR_CALENDAR_ID in flags }
        val defaultCapacity = resourceAttributesAO.defaultCapacity?.takeUnless { ResourceAttributeFlag.CLEAR_DEFAULT_CAPACITY in flags }
        val availability = resourceAvailability?.entries?.takeUnless { ResourceAttributeFlag.CLEAR_AVAILABILITY in flags }.orEmpty()
        // The column value wins, and the capacity saved inside the availability JSON is only a
        // fallback: column 5 with JSON 8 gives 5, while column null with JSON 8 gives 8.
        val actualDefaultCapacity = defaultCapacity ?: resourceAvailability?.defaultCapacity

        // Only rows of a sandbox gantt carry sandbox flags; attributes of a main gantt always get
        // an empty flag set.
        val sandboxFlags =
            if (isSandbox) getSandboxFlags(resourceAttributesAO, flags, resourceAvailability)
            else fromBitVector(0)

        return ResourceAttributes(zoneId, calendarId, ResourceAvailability(actualDefaultCapacity, availability), sandboxFlags)
    }

    /**
     * For [ResourceSandboxFlag.CAPACITY_SANDBOXED] the default capacity is taken from the resource availability.
     */
    internal fun mergeResourceSettings(sandboxAttributes: ResourceAttributes, mainAttributes: ResourceAttributes): ResourceAttributes {
        // Each of the four fields is picked on its own: a set sandbox flag takes the sandbox value
        // even when it is null, which lets a cleared sandbox field hide the main value. For
        // example, a zone flag set with a sandbox timezone of null and a main zone of UTC gives
        // null.
        val flags = sandboxAttributes.sandboxFlags
        val zoneId = if (flags.contains(ResourceSandboxFlag.ZONE_ID_SANDBOXED)) sandboxAttributes.timezone else mainAttributes.timezone
        val calendarId = if (flags.contains(ResourceSandboxFlag.WORK_CALENDAR_ID_SANDBOXED)) sandboxAttributes.workCalendarId else mainAttributes.workCalendarId
        val defaultCapacity = if (flags.contains(ResourceSandboxFlag.CAPACITY_SANDBOXED)) sandboxAttributes.resourceAvailability?.defaultCapacity else mainAttributes.resourceAvailability?.defaultCapacity
         val availability = if (flags.contains(ResourceSandboxFlag.AVAILABILITY_SANDBOXED)) sandboxAttributes.resourceAvailability?.entries else mainAttributes.resourceAvailability?.entries

        // The sandbox flags are kept on the result, and missing availability entries become an
        // empty list.
        return ResourceAttributes(zoneId, calendarId, ResourceAvailability(defaultCapacity, availability.orEmpty()), flags)
    }

    /**
     * A field counts as sandboxed when the sandbox row stores a value for it or has its CLEAR flag
     * set, and each true condition adds its flag to a set that starts empty. For example, a stored
     * zone plus CLEAR_CALENDAR_ID gives ZONE_ID_SANDBOXED and WORK_CALENDAR_ID_SANDBOXED.
     */
    private fun getSandboxFlags(resourceAttributesAO: ResourceAttributesAO, flags: AttributeFlags<ResourceAttributeFlag>, availability: ResourceAvailability?): AttributeFlags<ResourceSandboxFlag> = listOf(
        (AOResourceAttributeManagerGetSandboxFlagsConditionsClosure(resourceAttributesAO, flags) to ResourceSandboxFlag.ZONE_ID_SANDBOXED),
        (AOResourceAttributeManagerGetSandboxFlagsConditionsClosure2(resourceAttributesAO, flags) to ResourceSandboxFlag.CAPACITY_SANDBOXED),
        (AOResourceAttributeManagerGetSandboxFlagsConditionsClosure3(resourceAttributesAO, flags) to ResourceSandboxFlag.WORK_CALENDAR_ID_SANDBOXED),
        (AOResourceAttributeManagerGetSandboxFlagsConditionsClosure4(availability, flags) to ResourceSandboxFlag.AVAILABILITY_SANDBOXED),
    ).fold(fromBitVector(0)) { acc, (condition, flag) -> if (condition()) acc.plus(flag) else acc }

    /**
     * Moves the rows found for the old user key to the new user's identity, writing the id and its
     * hash together, then invalidates the cache and reports changes for each affected gantt.
     */
    override fun handleUserKeyChange(fromUserKey: String, toUserKey: String) {
        val itemIdentity = CoreIdentities.user(structurePluginHelper.userManager.getUserByKey(toUserKey))
        val resourceItemId = itemIdentity.toString()
        findResourceSettingsByUserKey(fromUserKey).forEach {
            val itemIdHash = getItemIdHash(resourceItemId)
            it.resourceItemId = resourceItemId
            it.resourceItemIdHash = itemIdHash
            AOHelper.save(it)
            invalidateCache(it.ganttId)
            itemTracker.recordChanges(ImmutableList.of(itemIdentity, idFactory.gantt(it.ganttId)))
        }
    }

    /**
     * Gives one entry per stored row for this user; the structure id is null when the gantt cannot
     * be resolved, so one such row does not stop the whole list.
     */
    override fun getAffectedUserKeyChangedEntries(userKey: String): List<GanttAnonymizeEntry> {
        return findResourceSettingsByUserKey(userKey).map {
            val structureId = try {
                ganttManager.getExistingGantt(it.ganttId).structureId
            } catch (e: Exception) {
                logger.warn("Failed to resolve Structure ID by GanttId: {}.", it.ganttId, e)
                null
            }
            val description = structurePluginHelper.i18n.getText("s.gantt.anonymize.resource.settings.description")
            GanttAnonymizeEntry(description, structureId)
        }
    }

    /**
     * Rows are matched only by the hash of the user's item identity.
     */
    private fun findResourceSettingsByUserKey(userKey: String): List<ResourceAttributesAO> {
        val hash = getItemIdHash(CoreIdentities.user(userKey).toString())
        return helper.find(ResourceAttributesAO::class.java, whereEq("C_RESOURCE_ITEM_ID_HASH", hash))
    }

    /**
     * For each requested change, reports the current value of the same attribute, read the same
     * way load reads it; when there is no row, every value is null.
     */
    private fun ResourceAttributesAO?.getValues(changes: List<ResourceAttributeChange>, isSandbox: Boolean): List<ResourceAttributeChange> {
        val attributes = this?.let { toResourceSettings(it, isSandbox) }
        return changes.map {
            when (it) {
                is ResourceAttributeChange.Zone -> ResourceAttributeChange.Zone(attributes?.timezone)
                is ResourceAttributeChange.Calendar -> ResourceAttributeChange.Calendar(attributes?.workCalendarId)
                is ResourceAttributeChange.Availability -> ResourceAttributeChange.Availability(attributes?.resourceAvailability)
                is ResourceAttributeChange.DefaultCapacity -> ResourceAttributeChange.DefaultCapacity(attributes?.resourceAvailability?.defaultCapacity)
            }
        }
    }

    /**
     * The cache entry is dropped after the delete, so the next load reads only the rows that
     * remain.
     */
    override fun handleGanttDeletion(deletedGanttId: StructureGanttId) {
        helper.delete(ResourceAttributesAO::class.java, whereEq("C_GANTT_ID", deletedGanttId.ganttId))
        invalidateCache(deletedGanttId.ganttId)
    }

    fun invalidateCache(ganttId: Long) = cache.invalidate(ganttId)

    /**
     * Drops the entry of every gantt.
     */
    override fun clearCaches() = cache.invalidateAll()

    /**
     * The cache is keyed by gantt, not by user, so there is nothing user-specific to clear.
     */
    @Deprecated("Deprecated in Java")
    override fun clearUserCaches(user: ApplicationUser) = Unit

    companion object {
        private val logger = createLogger()
    }
}
