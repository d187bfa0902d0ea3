/*
 * Builds the resource settings provider for one gantt by loading everything up front. Resource
 * item identities come from the assignments of the forest rows. Summaries are loaded for all of
 * them, timezones for user items only, then the stored resource attributes, then the work
 * calendars those attributes name. The maps go into PreloadedResourceSettingsProvider, which get
 * wraps in a provider that applies defaults from the config. Load steps log failures and return
 * empty results, so a failed source leaves gaps instead of failing the build.
 */
package com.almworks.structure.gantt.resources

import com.almworks.integers.wrappers.LongObjHppcOpenHashMap
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.forest.item.ItemForest
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl
import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.row.ItemAccessMode
import com.almworks.structure.gantt.calendar.WorkCalendar
import com.almworks.structure.gantt.calendar.WorkCalendarProvider
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.log.createLogger
import com.google.common.collect.Maps
import java.util.Collections

class ResourceSettingsProviderFactory(
  private val workCalendarProvider: WorkCalendarProvider,
  private val resourceAttributeProvider: ResourceAttributeProvider,
  private val attributeService: StructureAttributeService,
) {
  @Throws(GanttException::class)
  fun get(ganttId: Long, config: Config<*>, assignmentProvider: GanttAssignmentProvider, forest: Forest): DefaultsAwareResourceSettingsProvider {
    val provider = getAttributeBasedResourceSettingsProvider(ganttId, assignmentProvider, forest)
    return DefaultsAwareResourceSettingsProviderImpl(workCalendarProvider, config, provider)
  }

  private fun getAttributeBasedResourceSettingsProvider(ganttId: Long, assignmentProvider: GanttAssignmentProvider,
                                                        forest: Forest): ResourceSettingsProvider {
    val itemIdentities = loadResourceItemIds(ganttId, assignmentProvider, forest)
    // Only user items get a timezone lookup; the filtered list is copied into a HashSet to match
    // the Set parameter of loadAttributes.
    val userIdentities = HashSet<ItemIdentity>(itemIdentities.filter { it.itemType == "com.almworks.jira.structure:type-user" })

    val summaries = loadAttributes(ganttId, itemIdentities, SharedAttributeSpecs.SUMMARY)
    val timezones = loadAttributes(ganttId, userIdentities, ResourceSpecs.USER_TIMEZONE_ATTRIBUTE)

    val resourceSettings = loadResourceSettings(ganttId, itemIdentities)
    // Must follow loadResourceSettings because calendar ids are read from each resource's
    // settings; empty settings mean no calendars.
    val workCalendars = loadCalendars(resourceSettings)

    return PreloadedResourceSettingsProvider(resourceSettings, workCalendars, summaries, timezones)
  }

  // todo load in parallel?
  private fun <T> loadAttributes(ganttId: Long, items: Set<ItemIdentity>, spec: AttributeSpec<T>): Map<ItemIdentity, T> =
    if (items.isEmpty()) {
      emptyMap()
    } else {
      @Suppress("UNCHECKED_CAST") try {
        val attributeValues = Maps.newHashMapWithExpectedSize<ItemIdentity, T>(items.size)
        // Attribute values are computed per forest row, so the identities are laid out as a
        // temporary flat forest with one row per item.
        val forest = createForest(items)
        val rows = forest.forest.rows
        val values = attributeService.getAttributeValues(forest, rows, Collections.singleton(spec))
        rows.forEach {
          val row = it.value()
          // Only the identity is read back, so that results are keyed by item rather than by row
          // id.
          val itemIdentity = forest.getRow(row, ItemAccessMode.ITEM_NOT_NEEDED).itemId
          // Items whose attribute has no value get no entry rather than a null.
          values[row, spec]?.let { value ->
            attributeValues[itemIdentity] = value
          }
        }
        attributeValues
      } catch (e: Exception) {
        // A single failure discards every value for this spec, and the caller gets an empty map.
        logger.error("Failed to load resource attribute ${spec.id} for gantt #$ganttId", e)
        emptyMap()
      }
    }

  private fun loadResourceSettings(ganttId: Long, items: Set<ItemIdentity>): Map<ItemIdentity, ResourceAttributes> {
    return try {
      resourceAttributeProvider.load(ganttId, items)
    } catch (e: Exception) {
      logger.error("Failed to load resource settings for gantt #$ganttId", e)
      emptyMap()
    }
  }

  private fun loadCalendars(resourceSettings: Map<ItemIdentity, ResourceAttributes>): Map<ItemIdentity, WorkCalendar> =
    if (resourceSettings.isEmpty()) {
      emptyMap()
    } else {
      val result = Maps.newHashMapWithExpectedSize<ItemIdentity, WorkCalendar>(resourceSettings.size)
      // Caches by calendar id, including null for a calendar that failed to load, so each id is
      // fetched at most once per call. For example, ten resources sharing calendar 5 cause one
      // getCalendar(5).
      val localCalendarCache = LongObjHppcOpenHashMap<WorkCalendar?>()

      resourceSettings.forEach { (resourceId, resourceAttributes) ->
        resourceAttributes.workCalendarId?.let { workCalendarId ->
          val workCalendar = if (localCalendarCache.containsKey(workCalendarId)) {
            // Returns the value found by the preceding containsKey lookup, which avoids a second
            // hash lookup.
            localCalendarCache.lget()
          } else {
            loadCalendar(workCalendarId).also {
              localCalendarCache.put(workCalendarId, it)
            }
          }
          // Resources with no calendar id, or whose calendar could not be loaded, get no entry.
          workCalendar?.let { result.put(resourceId, it) }
        }
      }
      result
    }

  private fun loadCalendar(calendarId: Long): WorkCalendar? =
    try {
      workCalendarProvider.getCalendar(calendarId)
    } catch (e: Exception) {
      logger.error("Failed to load work calendar #$calendarId", e)
      null
    }

  private fun loadResourceItemIds(ganttId: Long, assignmentProvider: GanttAssignmentProvider, forest: Forest): Set<ItemIdentity> {
    return try {
      val assignments = assignmentProvider.getAssignments(forest.rows)
      // The keys of each assignment map are resource items; the same resource assigned on several
      // rows appears once in the set.
      assignments.flatMapTo(HashSet()) { it.assignment.keys }
    } catch (e: Exception) {
      logger.error("Failed to load resource items for gantt #$ganttId", e)
      emptySet()
    }
  }

  companion object {
    private val logger = createLogger()

    /**
     * Rows are added flat, with no hierarchy; callers read identities back per row, so the set
     * order does not matter.
     */
    private fun createForest(identities: Set<ItemIdentity>): ItemForest = ItemForestBuilderImpl().also { builder ->
      identities.forEach { builder.nextRow(it) }
    }.build()
  }
}
