/*
 * Lets a Baseline's data come from Kotlin property delegation.
 */
package com.almworks.structure.gantt.baseline

import kotlin.reflect.KProperty

interface BaselineDataDelegate {
    operator fun getValue(baseline: Baseline, property: KProperty<*>): BaselineData
}
