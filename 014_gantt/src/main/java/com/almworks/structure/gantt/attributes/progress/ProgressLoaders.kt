/*
 * Holds small shared helpers for the progress loaders: a percent multiplier, the resolution date
 * spec, null-to-default reads of numbers, and a typed class token for adapting loaders.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader

/**
 * Converts percents to a fraction, for example 50 × 0.01 = 0.5.
 */
internal const val SCALE_PERCENTS_MULTIPLIER = 0.01

private const val RESOLUTION_DATE = "resolutiondate"

/**
 * A TIME-format spec for the attribute with id "resolutiondate".
 */
internal val RESOLUTION_DATE_SPEC = AttributeSpec(RESOLUTION_DATE, ValueFormat.TIME)

/**
 * The default is returned when the attribute value itself is null or when it holds a null value.
 */
internal fun <T : Number> AttributeValue<out T>?.value(defaultValue: T): T =
    this?.value ?: defaultValue

/**
 * Time spent on the row as a Double, with a missing value read as 0.
 */
internal fun AttributeLoaderContext.getCompletedWork() =
    getDependencyAttributeValue(SharedAttributeSpecs.TIME_SPENT).value(0L).toDouble()

/**
 * A class literal cannot carry a type argument, so the raw class is cast to the generic type that
 * AttributeLoaderAdapter.adapt expects.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> singleRowLoaderType(): Class<SingleRowAttributeLoader<T>> =
    SingleRowAttributeLoader::class.java as Class<SingleRowAttributeLoader<T>>
