/*
 * Extension helpers that wrap a BarType in a resolution marked changeable or unchangeable.
 */
@file:JvmName("BarTypeResolutionKt")

package com.almworks.structure.gantt.assembly

import com.almworks.structure.gantt.BarType

fun BarType.toChangeableResolution(): BarTypeResolution {
    return BarTypeResolution(this, isChangeable = true)
}

fun BarType.toUnchangeableResolution(): BarTypeResolution {
    return BarTypeResolution(this, isChangeable = false)
}
