/*
 * Parses entered duration text into java.time.Duration and formats seconds back, both through
 * Jira's duration utilities with the US locale fixed. parseDuration returns the caller's default
 * on empty or unparseable text. When negatives are allowed, it strips a leading minus, parses the
 * rest and negates the result.
 */
package com.almworks.structure.gantt.services

import com.almworks.structure.commons.util.JiraFieldUtils
import com.atlassian.core.util.InvalidDurationException
import com.atlassian.jira.component.ComponentAccessor
import com.atlassian.jira.util.JiraDurationUtils

import java.time.Duration
import java.util.Locale

import org.apache.commons.lang3.StringUtils
import org.jetbrains.annotations.Contract

class GanttDurationHelperImpl : GanttDurationHelper {
    private val durationUtils: JiraDurationUtils = ComponentAccessor.getJiraDurationUtils()


    @Contract("_, !null -> !null, _")
    override fun parseDuration(duration: String?, defaultValue: Duration?, allowNegative: Boolean): Duration? {
        // isEmpty is true for both null and "", so the non-null assertions below cannot fail.
        if (StringUtils.isEmpty(duration)) {
            return defaultValue
        }

        if (!allowNegative) {
            // Without allowNegative the text goes to the parser unchanged, minus sign included.
            return parse(duration!!, defaultValue)
        }

        // Trimming first keeps leading spaces from hiding the sign: " -2h" becomes "-2h", then
        // "2h" parses to 7200 seconds and is returned as -7200 seconds.
        var toParse = duration!!.trim()
        val isNegative = toParse.startsWith(NEGATIVE_DURATION_SIGN)
        if (isNegative) {
            toParse = toParse.substring(NEGATIVE_DURATION_SIGN.length)
        }
        // A null default here means a failed parse returns the caller's default as given, without
        // negating it.
        val duration = parse(toParse, null) ?: return defaultValue
        val absoluteDuration = duration
        return if (isNegative) absoluteDuration.negated() else absoluteDuration
    }

    override fun formatSeconds(seconds: Long?): String {
        return JiraFieldUtils.formatDurationSeconds(durationUtils, seconds, DURATION_LOCALE)
    }

    /**
     * Returns [defaultValue] if duration cannot be parsed
     */
    @Contract("_, !null -> !null")
    private fun parse(duration: String, defaultValue: Duration?): Duration? {
        try {
            // An InvalidDurationException from the parser is mapped to defaultValue below.
            val durationSeconds = JiraFieldUtils.parseDuration(durationUtils, duration, DURATION_LOCALE)
            return Duration.ofSeconds(durationSeconds)
        } catch (e: InvalidDurationException) {
            return defaultValue
        }

    }

    companion object {
        private val DURATION_LOCALE = Locale.US
        private val NEGATIVE_DURATION_SIGN = "-"
    }
}
