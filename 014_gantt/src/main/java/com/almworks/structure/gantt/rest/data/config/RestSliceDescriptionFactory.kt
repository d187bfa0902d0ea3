/*
 * Converts slice parameter maps and section lists between their stored form and their REST form.
 * localizeParams and delocalizeParams pass only entries whose key is in
 * GanttConfigKeys.DOUBLE_KEYS through a DoubleConverter and copy every other entry as it is. On
 * bad input, those double entries fall back to the converter's string for 1.0. transformToRest
 * first localizes the map, then lets withLinkNames add display names for the dependency link
 * types, and returns the result read-only. Section lists are converted between SliceSection values
 * and their string keys.
 */
package com.almworks.structure.gantt.rest.data.config

import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.config.DoubleConverter
import com.almworks.structure.gantt.config.GanttConfigKeys
import com.almworks.structure.gantt.config.LinkNameProvider
import com.atlassian.annotations.PublicApi
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Collections
import java.util.HashMap

@PublicApi
object RestSliceDescriptionFactory {
    /**
     * The logger is keyed on RestSliceDescription rather than on this object, so its messages
     * appear under that class name.
     */
    val logger: Logger = LoggerFactory.getLogger(RestSliceDescription::class.java)

    fun localizeParams(params: Map<String, Any?>, doubleConverter: DoubleConverter?): Map<String, Any?> {
        // With no converter, the same map instance is returned rather than a copy, which is why
        // transformToRest copies the map before anything writes to it.
        if (doubleConverter == null) return params

        val defaultValue = doubleConverter.getString(1.0)
        val result = HashMap<String, Any?>()
        for (entry in params.entries) {
            if (GanttConfigKeys.DOUBLE_KEYS.contains(entry.key)) {
                try {
                    // A value that is not a String becomes null and is still passed to getString,
                    // and any null that getString returns is replaced by the default. A string
                    // that cannot be parsed throws and is handled by the catch below.
                    val value = (entry.value as? String)?.toDouble()
                    result[entry.key] = doubleConverter.getString(value) ?: defaultValue
                } catch (e: NumberFormatException) {
                    logger.info("Wrong value", e)
                    result[entry.key] = defaultValue
                }

            } else {
                result[entry.key] = entry.value
            }
        }
        return result
    }

    fun delocalizeParams(params: Map<String, Any?>, doubleConverter: DoubleConverter): Map<String, Any?> {
        val defaultValue = doubleConverter.getString(1.0)
        val result = HashMap<String, Any?>()
        for (entry in params.entries) {
            if (GanttConfigKeys.DOUBLE_KEYS.contains(entry.key)) {
                try {
                    // A value that is null or not a String makes this cast throw, and the broad
                    // catch turns that, or any converter error, into the default. The stored value
                    // uses Double.toString, so 2.5 becomes "2.5" whatever the locale.
                    val value = doubleConverter.getDouble(entry.value as String)
                    result[entry.key] = value.toString()
                } catch (e: Exception) {
                    logger.info("Wrong value", e)
                    result[entry.key] = defaultValue
                }
            } else {
                result[entry.key] = entry.value
            }
        }
        return result
    }

    fun transformToRest(params: Map<String, Any?>, linkNameProvider: LinkNameProvider, doubleConverter: DoubleConverter?): Map<String, Any?> {
        // The map is copied into a mutable HashMap because withLinkNames writes new keys into the
        // map it receives.
        val localizedParams = HashMap(localizeParams(params, doubleConverter))
        return Collections.unmodifiableMap(withLinkNames(linkNameProvider, localizedParams))
    }

    /**
     * A null section list gives an empty list.
     */
    fun sectionsToRest(sections: List<GanttConfigKeys.SliceSection>?): List<String> =
        sections?.map { it.key } ?: emptyList()

    fun sectionsFromRest(restSections: List<String>): List<GanttConfigKeys.SliceSection> =
        restSections.map(GanttConfigKeys.SliceSection::valueOfKey)

    fun withLinkNames(linkTypeNameProvider: LinkNameProvider, map: MutableMap<String, Any?>, keepEmpty: Boolean = true): Map<String, Any?> {
        // Only the presence of the key is checked, not its value, so a map whose useDependencies
        // value is false still gets link names.
        if (!map.containsKey("useDependencies")) return map

        for (dependencyType in BarDependency.Type.values()) {
            val linkTypeKey = GanttConfigKeys.getLinkTypeKey(dependencyType)
            val linkDirectionKey = GanttConfigKeys.getLinkDirectionKey(dependencyType)

            // A dependency type is skipped when either its link type id or its direction is
            // missing.
            val linkTypeId = map[linkTypeKey] as String? ?: continue
            val linkDirection = map[linkDirectionKey] as String? ?: continue

            // A value that is not a List falls back to an empty list. zip pairs ids with
            // directions by index and drops any extras, so three ids with two directions give two
            // names.
            val additionalLinkTypeIds = map[GanttConfigKeys.additionalDependencyKey(linkTypeKey)] as? List<String> ?: emptyList()
            val additionalLinkDirections = map[GanttConfigKeys.additionalDependencyKey(linkDirectionKey)] as? List<String> ?: emptyList()
            try {
                // Every lookup for this type runs before any key is written, so a
                // NumberFormatException from any lookup leaves this type's keys untouched while
                // the other types are still processed.
                val linkName = linkTypeNameProvider.getLinkName(linkTypeId, linkDirection)
                val additionalLinkTypeNames = additionalLinkTypeIds.zip(additionalLinkDirections).map {
                    linkTypeNameProvider.getLinkName(it.first, it.second)
                }
                // A null main name leaves both of the main name keys unset, but the additional
                // lists below are still written.
                if (linkName != null) {
                    map[linkTypeNameKey(dependencyType)] = linkName.base
                    map[linkNameKey(dependencyType)] = linkName.directed
                }
                // With keepEmpty false, empty additional lists are not written; with the default
                // value, they are written as empty lists. A lookup that returned null shows up as
                // a null in both lists, so positions stay aligned with the ids.
                if (keepEmpty || additionalLinkTypeNames.isNotEmpty()) {
                    map[GanttConfigKeys.additionalDependencyKey(linkTypeNameKey(dependencyType))] = additionalLinkTypeNames.map { it?.base }
                    map[GanttConfigKeys.additionalDependencyKey(linkNameKey(dependencyType))] = additionalLinkTypeNames.map { it?.directed }
                }
            } catch (e: NumberFormatException) {
                logger.warn("Failed to read link type id: " + e.message)
            }
        }
        return map
    }

    /**
     * For a type whose shortName is X, the keys become XLinkName here and XLinkTypeName below; the
     * additional variants are derived from these through additionalDependencyKey.
     */
    private fun linkNameKey(type: BarDependency.Type) = "${type.shortName}LinkName"

    private fun linkTypeNameKey(type: BarDependency.Type) = "${type.shortName}LinkTypeName"

}
