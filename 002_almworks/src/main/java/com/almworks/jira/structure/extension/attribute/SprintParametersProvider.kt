/*
 * Supplies attribute loaders for sprint items: the start and end dates in several formats, and the
 * goal. Date specs resolve by format in a chain: HTML is derived from TEXT, TEXT is derived from
 * TIME through a per-user formatter, and TIME reads epoch milliseconds from the Sprint. Every
 * loader that reads a Sprint directly starts from sprintLoader, which binds the sprint item type
 * and class.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.StructureDateTimeService
import com.almworks.jira.structure.agile.Sprint
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.attribute.ValueFormat.HTML
import com.almworks.jira.structure.api.attribute.ValueFormat.TEXT
import com.almworks.jira.structure.api.attribute.ValueFormat.TIME
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders.derivedLoader
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.jira.structure.api.attribute.loader.SharedAttributeLoaders
import com.almworks.jira.structure.api.attribute.loader.builder.ItemAttributeLoaderBuilder
import com.almworks.jira.structure.util.Util
import com.almworks.jira.structure.util.Util.htmlEncode

class SprintParametersProvider(var structureDateTimeService: StructureDateTimeService) : AttributeLoaderProvider {

    /**
     * Returns null for any spec id other than the three sprint ids.
     */
    override fun createAttributeLoader(spec: AttributeSpec<*>, context: AttributeProviderContext): AttributeLoader<*>? {
        if (spec.`is`(SPRINT_START_DATE_ATTRIBUTE_ID) || spec.`is`(SPRINT_END_DATE_ATTRIBUTE_ID)) {
            if (spec.`is`(HTML)) {
                // get the rendered string from TEXT, then HTML encode it
                return derivedLoader(spec.`as`(HTML), spec.`as`(TEXT)) // target format = HTML, source format = TEXT
                    .valueFunction { Util.htmlEncode(it) }
                    .build()
            } else if (spec.`is`(TEXT)) {
                // get the rendered string on the server
                return derivedLoader<String?, Long?>(spec.`as`(TEXT), spec.`as`(TIME))
                    .valueFunction(structureDateTimeService.getDateFormatter(spec.toString(), true))
                    .contextDependencies(AttributeContextDependency.USER)
                    .build()
            } else {
                // Any format other than HTML or TEXT reaches this branch and is read as TIME.
                return buildDateLoader(spec.`as`(TIME))
            }
        } else if (spec.`is`(SPRINT_GOAL_ATTRIBUTE_ID)) {
            // The goal is always loaded as TEXT, whatever format the spec asked for.
            return sprintLoader(spec.`as`(TEXT))
                .valueFunction { it.goal }
                .build()
        } else {
            return null
        }
    }

    /**
     * Builds the TIME loader; for example, a start instant one second after the epoch yields 1000.
     */
    private fun buildDateLoader(spec: AttributeSpec<Long>): AttributeLoader<Long> {
        // Chooses the start or end accessor once; a sprint without that date yields null instead
        // of a number.
        val valueFunction = if (spec.`is`(SPRINT_START_DATE_ATTRIBUTE_ID)) {
            { it: Sprint -> it.startDateTime?.toInstant()?.toEpochMilli() }
        } else {
            { it: Sprint -> it.endDateTime?.toInstant()?.toEpochMilli() }
        }

        // Declares a dependency on the user's time zone, unlike the TEXT loader, which depends on
        // the whole user.
        return sprintLoader(spec)
            .valueFunction(valueFunction)
            .contextDependencies(AttributeContextDependency.USER_TIMEZONE)
            .build()
    }

    companion object {
        /**
         * Ids that createAttributeLoader matches against each incoming spec.
         */
        const val SPRINT_START_DATE_ATTRIBUTE_ID: String = "sprint-start"
        const val SPRINT_END_DATE_ATTRIBUTE_ID: String = "sprint-end"
        const val SPRINT_GOAL_ATTRIBUTE_ID: String = "sprint-goal"
        /**
         * Item type that every builder returned by sprintLoader is bound to.
         */
        private const val SPRINT_TYPE = "com.almworks.jira.structure:type-sprint"

        /**
         * Loads the sprint goal HTML-encoded as the shared description; a null goal stays null and
         * is not encoded.
         */
        @JvmField
        val SPRINT_DESCRIPTION_HTML_LOADER: AttributeLoader<String> =
            (sprintLoader<String>(SharedAttributeSpecs.DESCRIPTION).valueFunction { it: Sprint -> it.goal?.let { goal -> htmlEncode(goal) } }).build()

        /**
         * Loads the raw sprint goal as the text form of the shared description.
         */
        @JvmField
        val SPRINT_DESCRIPTION_TEXT_LOADER: AttributeLoader<String> =
            sprintLoader<String>(SharedAttributeSpecs.DESCRIPTION.`as`(TEXT))
                .valueFunction { it: Sprint -> it.goal }
                .build()

        /**
         * Common starting builder; callers add a value function over Sprint, plus any context
         * dependencies, and then call build.
         */
        @JvmStatic
        fun <T> sprintLoader(spec: AttributeSpec<T>): ItemAttributeLoaderBuilder<T, Sprint> {
            return SharedAttributeLoaders.itemLoader<T>(spec)
                .itemType(SPRINT_TYPE)
                .itemClass(Sprint::class.java)
        }
    }
}
