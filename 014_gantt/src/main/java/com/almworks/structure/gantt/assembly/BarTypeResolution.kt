/*
 * Pairs a bar type with whether it may later be changed.
 */
package com.almworks.structure.gantt.assembly

import com.almworks.structure.gantt.BarType
import kotlin.jvm.JvmField

data class BarTypeResolution(val type: BarType, val isChangeable: Boolean) {
    companion object {
        /**
         * Default resolution: NONE type, changeable.
         */
        @JvmField
        val NONE = BarTypeResolution(BarType.NONE, true)
    }
}
