/*
 * Builds attribute loaders for a version's start date, release date and description, and returns
 * null for any other attribute id. Each date format is chained: HTML is derived from TEXT, TEXT
 * from TIME, and TIME reads the date straight from the version. Every direct loader is built on
 * versionLoader, so it only applies to version items. Date-shifted specs also declare the user
 * context their values depend on.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.StructureDateTimeService
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.SharedAttributeLoaders
import com.almworks.jira.structure.api.attribute.loader.builder.ItemAttributeLoaderBuilder
import com.almworks.jira.structure.util.Util
import com.almworks.structure.commons.util.AttributeUtil
import com.atlassian.jira.project.version.Version
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Loaders for version start/release date and description attributes
 */
class VersionParametersProvider(var structureDateTimeService: StructureDateTimeService) : AttributeLoaderProvider {

    override fun createAttributeLoader(spec: AttributeSpec<*>, context: AttributeProviderContext): AttributeLoader<*>? {
        if (spec.`is`(VERSION_START_DATE_ATTRIBUTE_ID) || spec.`is`(VERSION_RELEASE_DATE_ATTRIBUTE_ID)) {
            // HTML only escapes the already formatted text, so it needs no date or user settings
            // of its own.
            if (spec.`is`(ValueFormat.HTML)) {
                return AttributeLoaders.derivedLoader(spec.`as`(ValueFormat.HTML), spec.`as`(ValueFormat.TEXT))
                        .valueFunction { Util.htmlEncode(it) }.build()
            }
            val dateShifted = AttributeUtil.isDateShifted(spec)
            if (spec.`is`(ValueFormat.TEXT)) {
                // The formatter output depends on the user's locale, and also on the user when the
                // spec is date-shifted; otherwise null is passed in the dependency slot.
                return AttributeLoaders.derivedLoader(spec.`as`(ValueFormat.TEXT), spec.`as`(ValueFormat.TIME))
                        .valueFunction(structureDateTimeService.getDateFormatter(spec.toString(), dateShifted))
                        .contextDependencies(AttributeContextDependency.USER_LOCALE,
                        if (dateShifted) AttributeContextDependency.USER else null).build()
            } else {
                // Any format other than HTML or TEXT is served as the raw TIME value.
                return buildDateLoader(spec.`as`(ValueFormat.TIME) as AttributeSpec<Long>)
            }
        } else if (spec.`is`(VERSION_DESCRIPTION_ATTRIBUTE_ID)) {
            // The description is read as text only; unlike the dates it has no derived formats
            // here.
            return versionLoader(spec.`as`(ValueFormat.TEXT)).valueFunction { it.description }.build()
        }
        return null
    }

    private fun buildDateLoader(spec: AttributeSpec<Long>): AttributeLoader<Long> {
       val dateShifted = AttributeUtil.isDateShifted(spec)
        var loaderBuilder = versionLoader(spec)

        // The attribute id picks which date is read; a missing date gives null rather than a
        // default value.
        val valueExtractionFunction: (Version) -> Long? = if (spec.`is`(VERSION_START_DATE_ATTRIBUTE_ID)) {
            { it.startDate?.time }
        } else {
            { it.releaseDate?.time }
        }

        // Only shifted specs pass the value through makeDateFieldCorrection, which takes the item
        // context; unshifted ones ignore the context.
        val loadingFunction: (Version, ItemAttributeContext) -> Long? = if (dateShifted) {
            { version, context -> valueExtractionFunction(version)?.let { StructureDateTimeService.makeDateFieldCorrection(it, context) } }
        } else {
            { version, _ -> valueExtractionFunction(version) }
        }

        // This dependency must stay in step with the shifted branch of loadingFunction, because
        // the corrected value uses the context.
        if (dateShifted) {
            loaderBuilder = loaderBuilder.contextDependencies(AttributeContextDependency.USER_TIMEZONE)
        }

        loaderBuilder = loaderBuilder.valueFunction(loadingFunction)

        return loaderBuilder.build()
    }

    companion object {
        const val VERSION_START_DATE_ATTRIBUTE_ID = "version-start"
        const val VERSION_RELEASE_DATE_ATTRIBUTE_ID = "version-release"
        const val VERSION_DESCRIPTION_ATTRIBUTE_ID = "version-description"

        @JvmStatic
        fun <T> versionLoader(spec: AttributeSpec<T>): ItemAttributeLoaderBuilder<T, Version> {
            // Restricting the item type and class makes the value functions receive a Version
            // object.
            return SharedAttributeLoaders.itemLoader(spec).itemType("com.almworks.jira.structure:type-version").itemClass(Version::class.java)
        }

        @JvmField
        val VERSION_DESCRIPTION_TEXT_LOADER: AttributeLoader<String> = versionLoader(SharedAttributeSpecs.DESCRIPTION.`as`(ValueFormat.TEXT))
                .valueFunction(Version::getDescription).build()

    }

}
