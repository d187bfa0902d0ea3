/*
 * Converts a REST attribute spec to the model type and reads the CFD feature flag.
 */
@file:JvmName("MiscKt")

package com.almworks.cfd.util

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.darkfeature.DarkFeatures
import com.almworks.jira.structure.api.rest.RestAttributeSpec
import org.jetbrains.annotations.Contract

/**
 * Returns null when the spec, its id or a standard format for it is missing; the cast to
 * ValueFormat<T> is unchecked.
 */
@Contract("null -> null")
fun <T: Any?> RestAttributeSpec?.toModel(): AttributeSpec<T>? =
    this?.id?.let { id ->
        ValueFormat.getStandardFormat(this.format)
            ?.let { format ->
                AttributeSpec(id, format as ValueFormat<T>, params)
            }
    }

fun isCfdEnabled(): Boolean = DarkFeatures.getBoolean("structure.pcfd.enabled")
