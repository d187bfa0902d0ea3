/*
 * Converts slice settings between the model form and the REST form. Going out, section enums
 * become their keys and numeric parameters are rendered as localized text. Readable link names are
 * added beside the dependency link ids, and the map is made unmodifiable. Coming in, section keys
 * become enums again and localized numbers are parsed back to plain Double text. Any numeric value
 * that fails to parse is replaced by the converter's rendering of 1.0, and the failure is logged
 * on the shared logger.
 */
package com.almworks.structure.gantt.rest.data.config

import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.config.GanttConfigKeys
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.rest.LinkNameProvider
import com.atlassian.jira.issue.customfields.converters.DoubleConverter
import com.atlassian.jira.issue.customfields.impl.FieldValidationException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Collections

private const val LINK_NAME_KEY_POSTFIX = "LinkName"

private const val LINK_TYPE_NAME_KEY_POSTFIX = "LinkTypeName"

/**
 * Builds model params from a REST description, parsing section keys and delocalizing numeric
 * parameters.
 */
fun RestSliceDescription.withDelocalizedParams(doubleConverter: DoubleConverter): SliceParams
        = SliceParams(query, name, enabled, RestSliceDescriptionFactory.sectionsFromRest(sections), RestSliceDescriptionFactory.delocalizeParams(params, doubleConverter))

object RestSliceDescriptionFactory {
    val logger: Logger = LoggerFactory.getLogger(RestSliceDescription::class.java)

    // With a null converter the parameters keep their stored form, and only link names are added.
    fun fromModel(desc: SliceParams, linkTypeNameProvider: LinkNameProvider, doubleConverter: DoubleConverter?) =
            RestSliceDescription(desc.query, desc.name, desc.enabled, sectionsToRest(desc.sections), transformToRest(desc.params, linkTypeNameProvider, doubleConverter))

    // Only keys in DOUBLE_KEYS are converted, and their values must be strings. All other entries
    // are copied unchanged into a new map.
    fun delocalizeParams(params: Map<String, Any>, doubleConverter: DoubleConverter): Map<String, Any> {
        val defaultValue = doubleConverter.getString(1.0)
        val result = HashMap<String, Any>()
        params.entries.forEach {
            if (GanttConfigKeys.DOUBLE_KEYS.contains(it.key)) {
                try {
                    val value = it.value as String
                    // The localized text is parsed by the converter and stored as a Kotlin Double
                    // string, so a parsed 1.5 is kept as "1.5".
                    result[it.key] = (doubleConverter.getDouble(value).toDouble()).toString()
                } catch (e: FieldValidationException) {
                    logger.warn("Wrong value", e)
                    result[it.key] = defaultValue
                }
            } else result[it.key] = it.value
        }
        return result
    }

    fun transformToRest(params: Map<String, Any>, linkNameProvider: LinkNameProvider, doubleConverter: DoubleConverter?): Map<String, Any> {
        // The copy matters because localizeParams returns the caller's own map when the converter
        // is null, and withLinkNames writes into the map it gets.
        val localizedParams = HashMap(localizeParams(params, doubleConverter))
        return Collections.unmodifiableMap(withLinkNames(linkNameProvider, localizedParams))
    }

    fun sectionsToRest(sections: List<GanttConfigKeys.SliceSection>?): List<String> {
        // A null section list gives an empty list.
        return sections?.map { section -> section.key } ?: emptyList()
    }

    fun sectionsFromRest(restSections: List<String>): List<GanttConfigKeys.SliceSection> {
        return restSections.map { GanttConfigKeys.SliceSection.valueOfKey(it) }
    }

    fun localizeParams(params: Map<String, Any>, doubleConverter: DoubleConverter?): Map<String, Any> {
        // Without a converter the input map itself is returned, not a copy.
        if (doubleConverter == null) {
            return params
        }
        val defaultValue = doubleConverter.getString(1.0)
        val result = HashMap<String, Any>()
        params.entries.forEach {
            if (GanttConfigKeys.DOUBLE_KEYS.contains(it.key)) {
                try {
                    // A non-string value gives null here. Text that is not a number, such as
                    // "abc", throws NumberFormatException and falls back to the default.
                    val d = (it.value as? String)?.toDouble()
                    // If the converter returns null, the default is used.
                    result[it.key] = doubleConverter.getString(d) ?: defaultValue
                } catch (e: NumberFormatException) {
                    logger.warn("Wrong value", e)
                    result[it.key] = defaultValue
                }
            } else result[it.key] = it.value
        }
        return result
    }

    // The key is the type's shortName followed by "LinkName". The key built below ends in
    // "LinkTypeName".
    private fun linkNameKey(type: BarDependency.Type) = "${type.shortName}$LINK_NAME_KEY_POSTFIX"

    private fun linkTypeNameKey(type: BarDependency.Type) = "${type.shortName}$LINK_TYPE_NAME_KEY_POSTFIX"

    // Adds the readable link type and link names next to the configured dependency link type ids
    fun withLinkNames(linkTypeNameProvider: LinkNameProvider, map: MutableMap<String, Any>, keepEmpty: Boolean = true): Map<String, Any> {
        // Only the presence of the key matters, so a false value still triggers the lookup.
        if (map.containsKey("useDependencies")) {
            for (type in BarDependency.Type.values()) {
                val linkTypeKey = GanttConfigKeys.getLinkTypeKey(type)
                val linkDirectionKey = GanttConfigKeys.getLinkDirectionKey(type)
                // A type is skipped unless both its link type id and its direction are set.
                val linkTypeId = map[linkTypeKey] as String?
                val linkDirection = map[linkDirectionKey] as String?
                if (linkTypeId != null && linkDirection != null) {
                    // A missing or non-list value counts as no additional links.
                    val additionalLinkTypeIds = map[GanttConfigKeys.additionalDependencyKey(linkTypeKey)] as? List<String> ?: emptyList()
                    val additionalLinkDirections = map[GanttConfigKeys.additionalDependencyKey(linkDirectionKey)] as? List<String> ?: emptyList()
                    try {
                        val linkNamePair = linkTypeNameProvider.getLinkName(linkTypeId.toLong(), linkDirection)
                        // zip stops at the shorter list, so three ids with two directions give two
                        // entries. An unknown id stays in the list as a null entry.
                        val additionalLinkTypeNames = additionalLinkTypeIds
                                .map { it.toLong() }
                                .zip(additionalLinkDirections)
                                .map { linkTypeNameProvider.getLinkName(it.first, it.second) }
                        // If the main link type is not found, the additional names for this type
                        // are not written either.
                        if (linkNamePair != null) {
                            map[linkTypeNameKey(type)] = linkNamePair.first
                            map[linkNameKey(type)] = linkNamePair.second
                            // With keepEmpty false, empty additional lists are left out. A list
                            // holding only nulls still counts as non-empty.
                            if (keepEmpty || additionalLinkTypeNames.any()) {
                                map[GanttConfigKeys.additionalDependencyKey(linkTypeNameKey(type))] = additionalLinkTypeNames.map { it?.first }
                                map[GanttConfigKeys.additionalDependencyKey(linkNameKey(type))] = additionalLinkTypeNames.map { it?.second }
                            }
                        }
                    } catch (e: NumberFormatException) {
                        // A bad main or additional id aborts this type before anything is written.
                        // Other types are still processed.
                        logger.warn("Failed to read link type id: ${e.message}")
                    }
                }
            }
        }
        // The same map that was passed in is returned, now holding the added name entries.
        return map
    }
}
