/*
 * Converts slice configuration between the JSON form used over REST and the SliceParams model.
 * Jackson binds incoming JSON through the annotated constructor. withDelocalizedParams then turns
 * section keys into SliceSection values and locale-formatted double parameters into plain number
 * strings. Going the other way, fromModel formats those parameters for the locale and adds link
 * type names and link names for each dependency type.
 */
package com.almworks.structure.gantt.rest.data.config

import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.config.GanttConfigKeys
import com.almworks.structure.gantt.config.GanttConfigKeys.DOUBLE_KEYS
import com.almworks.structure.gantt.config.GanttConfigKeys.SliceSection
import com.almworks.structure.gantt.config.GanttConfigKeys.additionalDependencyKey
import com.almworks.structure.gantt.config.GanttConfigKeys.getLinkDirectionKey
import com.almworks.structure.gantt.config.GanttConfigKeys.getLinkTypeKey
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.rest.LinkNameProvider
import com.atlassian.jira.issue.customfields.converters.DoubleConverter
import com.atlassian.jira.issue.customfields.impl.FieldValidationException
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonIgnoreProperties
import org.codehaus.jackson.annotate.JsonProperty
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Collections

/**
 * An "id" property in incoming JSON is skipped instead of failing binding.
 */
@JsonIgnoreProperties("id")
class RestSliceDescription @JsonCreator constructor(
    @JsonProperty("query") @get:JsonProperty("query") val query: RestSliceQuery,
    @JsonProperty("name") @get:JsonProperty("name") val name: String,
    @JsonProperty("enabled") @get:JsonProperty("enabled") val enabled: Boolean,
    @JsonProperty("sections") sections: List<String>?,
    @JsonProperty("params") @get:JsonProperty("params") val params: Map<String, Any>
) {
    /**
     * A missing or null "sections" array becomes an empty list, so containsSection and
     * sectionsFromRest never see null.
     */
    @get:JsonProperty("sections")
    val sections: List<String> = sections ?: emptyList()

    /**
     * Reverse of fromModel: section keys become enum values and DOUBLE_KEYS entries are parsed
     * with the locale-aware converter, while other values pass through unchanged.
     */
    fun withDelocalizedParams(doubleConverter: DoubleConverter) =
        SliceParams(
            query,
            name,
            enabled,
            sectionsFromRest(sections),
            delocalizeParams(params, doubleConverter)
        )

    /**
     * Matches on the section's string key, because sections are held in their REST form.
     */
    fun containsSection(section: SliceSection) = sections.contains(section.key)

    companion object Factory {
        private const val LINK_NAME_KEY_POSTFIX = "LinkName"
        private const val LINK_TYPE_NAME_KEY_POSTFIX = "LinkTypeName"

        val logger: Logger = LoggerFactory.getLogger(RestSliceDescription::class.java)

        // A null converter leaves double parameters as stored, but link names are still added.
        fun fromModel(desc: SliceParams, linkTypeNameProvider: LinkNameProvider, doubleConverter: DoubleConverter?) =
            RestSliceDescription(
                desc.query,
                desc.name,
                desc.enabled,
                sectionsToRest(desc.sections),
                transformToRest(desc.params, linkTypeNameProvider, doubleConverter)
            )


        // Builds a new HashMap in which only the keys listed in DOUBLE_KEYS change, and their
        // values must be strings.
        fun delocalizeParams(params: Map<String, Any>, doubleConverter: DoubleConverter): Map<String, Any> {
            val defaultValue = doubleConverter.getString(1.0)
            return params.entries.associateTo(HashMap()) {
                if (DOUBLE_KEYS.contains(it.key)) {
                    val doubleResult = try {
                        // A value the converter parses as 2.5 is stored as "2.5", whatever the
                        // user's locale.
                        doubleConverter.getDouble(it.value as String).toString()
                    } catch (e: FieldValidationException) {
                        logger.warn("Wrong value", e)
                        // An unparseable value is replaced by the converter's rendering of 1.0,
                        // and a warning is logged.
                        defaultValue
                    }
                    it.key to doubleResult
                } else {
                    it.key to it.value
                }
            }
        }

        fun transformToRest(params: Map<String, Any>, linkNameProvider: LinkNameProvider, doubleConverter: DoubleConverter?): Map<String, Any> {
            // Copied because withLinkNames writes into the map, and localizeParams returns the
            // caller's own map when no converter is given.
            val localizedParams = HashMap(localizeParams(params, doubleConverter))
            return Collections.unmodifiableMap(withLinkNames(linkNameProvider, localizedParams))
        }



        // A null section list from the model is sent as an empty list.
        fun sectionsToRest(sections: List<SliceSection>?) = sections?.map { it.key } ?: emptyList<String>()
        fun sectionsFromRest(restSections: List<String>): List<SliceSection> = restSections.map(GanttConfigKeys.SliceSection::valueOfKey)

        fun localizeParams(params: Map<String, Any>, doubleConverter: DoubleConverter?): Map<String, Any> {
            if (doubleConverter == null) {
                return params
            }
            val defaultValue = doubleConverter.getString(1.0)
            return params.entries.associateTo(HashMap()) {
                if (DOUBLE_KEYS.contains(it.key)) {
                    val doubleResult = try {
                        // A null result from the converter also yields the default.
                        doubleConverter.getString((it.value as String).toDouble()) ?: defaultValue
                    } catch (e: NumberFormatException) {
                        logger.warn("Wrong value", e)
                        defaultValue
                    }
                    it.key to doubleResult
                } else {
                    it.key to it.value
                }
            }
        }


        //Add link type names and link names for link type pairs (type_id, direction)
        fun withLinkNames(linkTypeNameProvider: LinkNameProvider, map: MutableMap<String, Any>, keepEmpty : Boolean = true): Map<String, Any> {
            // Only the presence of this key matters, not its value; without it the map is returned
            // untouched.
            if (map.containsKey("useDependencies")) {
                for (type in BarDependency.Type.values()) {
                    val linkTypeKey = getLinkTypeKey(type)
                    val linkDirectionKey = getLinkDirectionKey(type)
                    // A type is enriched only when both its link type id and its direction are
                    // present.
                    val linkTypeId = map.get(linkTypeKey) as String?
                    val linkDirection = map.get(linkDirectionKey) as String?
                    if (linkTypeId != null && linkDirection != null) {
                        // Fetch additional dependency link type ids and directions
                        val additionalLinkTypeIds = map[additionalDependencyKey(linkTypeKey)] as? List<String> ?: listOf()
                        // Anything that is not a list reads as no additional dependencies.
                        val additionalLinkDirections = map[additionalDependencyKey(linkDirectionKey)] as? List<String>?: listOf()

                        try {
                            val linkNamePair = linkTypeNameProvider.getLinkName(linkTypeId.toLong(), linkDirection)
                            // zip pairs ids with directions by position and drops the extras, so 3
                            // ids with 2 directions give 2 lookups. A lookup may yield null, which
                            // stays as a null entry in the name lists.
                            val additionalLinkTypeNames = additionalLinkTypeIds.map {
                                it.toLong()
                            }.zip(
                                additionalLinkDirections
                            ).map {
                                linkTypeNameProvider.getLinkName(it.first, it.second)
                            }
                            // If the main link cannot be resolved, nothing is added for this type,
                            // even when additional links resolved.
                            if (linkNamePair != null) {
                                map.put(linkTypeNameKey(type), linkNamePair.first)
                                map.put(linkNameKey(type), linkNamePair.second)
                                // With keepEmpty false, the additional name lists are written only
                                // when there was at least one additional pair.
                                if (keepEmpty || additionalLinkTypeNames.isNotEmpty()) {
                                    map[additionalDependencyKey(linkTypeNameKey(type))] = additionalLinkTypeNames.map { it?.first }
                                    map[additionalDependencyKey(linkNameKey(type))] = additionalLinkTypeNames.map { it?.second }
                                }
                            }
                        } catch (e: NumberFormatException) {
                            // A non-numeric id, main or additional, skips the whole type, while
                            // keys already written for earlier types remain.
                            logger.warn("Failed to read link type id: " + e.message)
                        }
                    }
                }
            }
            return map
        }

        // Produces the type's short name followed by "LinkName"; the additional variants are built
        // from it with additionalDependencyKey.
        private fun linkNameKey(type: BarDependency.Type) = type.getShortName() + LINK_NAME_KEY_POSTFIX

        private fun linkTypeNameKey(type: BarDependency.Type) = type.getShortName() + LINK_TYPE_NAME_KEY_POSTFIX
    }
}
