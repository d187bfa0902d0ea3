/*
 * Reads each row's slice parameters from Config and turns them into multimaps from dependency type
 * to configured link type identities and to link directions. It then answers lookups from those
 * maps: the type and direction for one link type, whether an external dependency type's link types
 * are all configured, and the paired types and directions for a slice. buildTypeMap is the shared
 * step behind every lookup. Link types and directions are matched by list position within each
 * dependency type. Each call reads the config again, and nothing is cached between calls.
 */
package com.almworks.structure.gantt.links

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarDependency.Type
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.GanttConfigKeys.LINK_DIRECTION_KEYS
import com.almworks.structure.gantt.config.GanttConfigKeys.LINK_TYPE_KEYS
import com.almworks.structure.gantt.config.GanttConfigKeys.additionalDependencyKey
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.links.LinkTypeIdentity.JiraLinkType
import com.almworks.structure.gantt.log.logger
import com.atlassian.annotations.PublicApi
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ListMultimap
import com.google.common.collect.Multimap
import org.apache.commons.lang3.Validate

@PublicApi
class LinkConfigHelper(private val config: Config<*>, private val idFactory: GanttIdFactory) {
  private val log by logger()

  /**
   * Returns null when the link type is configured for no dependency type, or when no direction is
   * found for it.
   */
  fun getLinkSettings(row: Long, linkTypeId: ItemIdentity): LinkSettings? {
    val linkTypes = typeIdMap(row)
    val type = dependencyTypeForLinkType(linkTypes, linkTypeId) ?: return null
    val direction = getLinkDirection(row, linkTypeId, linkTypes) ?: return null
    return LinkSettings(type, direction)
  }

  fun getLinkDirection(row: Long, linkTypeId: ItemIdentity): LinkDirection? {
    val linkTypes = typeIdMap(row)
    return getLinkDirection(row, linkTypeId, linkTypes)
  }

  /**
   * An empty link type list yields true. Each entry is cast to JiraLinkType, so any other identity
   * kind throws ClassCastException.
   */
  fun checkLinkConfiguration(typeInfo: DependencyTypeInfo.External, rowId: Long): Boolean {
    val linkTypes = typeInfo
      .linkTypes.map { (it as JiraLinkType).linkTypeId }
    val configured = typeIdMap(rowId).get(typeInfo.type)
    return configured.containsAll(linkTypes)
  }

  /**
   * Returns a list of pairs of issue link type and direction based on the gantt slice settings.
   */
  fun getIssueLinkSettings(type: Type, slice: SliceParams): List<Pair<ItemIdentity, LinkDirection>> {
    val ids = buildTypeMap(slice, LINK_TYPE_KEYS, idFactory::parseLinkType).get(type)
    val directions = buildTypeMap(slice, LINK_DIRECTION_KEYS) { LinkDirection.valueOf(it) }.get(type)
    // zip stops at the shorter list, so unmatched extra ids or directions are dropped here without
    // the size check that getLinkDirection makes.
    return ids.zip(directions)
  }

  /**
   * Returns map between dependency types and linkTypes
   */
  private fun typeIdMap(row: Long): ListMultimap<Type, ItemIdentity> {
    return buildTypeMap(config.getParams(row), LINK_TYPE_KEYS, idFactory::parseLinkType)
  }

  /**
   * Returns map between dependency types and link directions
   */
  private fun directionMap(row: Long) =
    buildTypeMap(config.getParams(row), LINK_DIRECTION_KEYS) { LinkDirection.valueOf(it) }

  private fun getLinkDirection(row: Long, linkTypeId: ItemIdentity, linkTypeIds: ListMultimap<Type, ItemIdentity>)
    : LinkDirection? {
    val lts = directionMap(row)
    // The first match wins. For example, if one type has ids [x, y] and directions [FORWARD,
    // BACKWARD], looking up y returns BACKWARD.
    linkTypeIds.keySet().forEach {
      val types = linkTypeIds[it]
      val directions = lts[it]
      // Throws IllegalArgumentException when a type's id and direction lists differ in length,
      // since pairing by position would otherwise be ambiguous.
      Validate.isTrue(types.size == directions.size, "types has different size than directions")
      types.zip(directions).forEach {
        if (linkTypeId == it.first) return it.second
      }
    }
    return null
  }

  private fun <T> buildTypeMap(slice: SliceParams, configKeys: List<String>, valueProducer: (String) -> T): ListMultimap<Type, T> {
    val result = ArrayListMultimap.create<Type, T>()
    // When useDependencies is false (the default is true), the map is empty, so lookups return
    // null, false or an empty list.
    if (!slice.getBoolean("useDependencies", true)) {
      return result
    }
    // configKeys must hold one key per Type, ordered so that index i belongs to Type.valueOf(i).
    for (i in 0..Type.values().size - 1) {
      val type = Type.valueOf(i)
      val mainKey = configKeys[i]
      val p = slice.params
      if (p.containsKey(mainKey)) {
        val mainValue = p[mainKey]
        // A non-string main value is skipped with a warning, but the additional list is still
        // read.
        if (mainValue is String)
          result.put(type, valueProducer(mainValue))
        else
          log.warn("Unexpected value (not a string): $mainKey = $mainValue")

        val additionalKey = additionalDependencyKey(mainKey)
        if (p.containsKey(additionalKey)) {
          val additionalValues = p[additionalKey]
          if (additionalValues is List<*>) {
            // Each element is cast to String. Exceptions from that cast or from valueProducer,
            // such as LinkDirection.valueOf on an unknown name, propagate to the caller.
            result.putAll(type, additionalValues.map { valueProducer(it as String) })
          } else {
            log.warn("Unexpected value (not a list): $additionalKey = $additionalValues")
          }
        }
      }
    }
    return result
  }

  private fun dependencyTypeForLinkType(linkTypeIds: Multimap<Type, ItemIdentity>, linkTypeId: ItemIdentity): Type? {
    // Takes the first matching entry in the multimap's iteration order, or null if there is none.
    return linkTypeIds.entries().find { it.value == linkTypeId }?.key
  }
}
