/*
 * Converts config values between strings and doubles.
 */
package com.almworks.structure.gantt.config

import com.atlassian.annotations.PublicSpi

@PublicSpi
interface DoubleConverter {
    fun getDouble(value: String): Double

    fun getString(value: Double?): String?
}
