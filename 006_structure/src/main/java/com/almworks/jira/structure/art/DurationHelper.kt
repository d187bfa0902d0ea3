/*
 * Parses and formats Jira duration text with Jira's duration utilities and the locale that the
 * plugin helper supplies. Parsing hands back a ParseResult instead of throwing, so callers must
 * check whether the result is a success or an error.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.structure.commons.util.JiraFieldUtils
import com.atlassian.core.util.InvalidDurationException
import com.atlassian.jira.component.ComponentAccessor

import java.time.Duration

class DurationHelper(private val structurePluginHelper: StructurePluginHelper) {
    /**
     * Looked up once, through the static component accessor, when the helper is built.
     */
    private val jiraDurationUtils = ComponentAccessor.getJiraDurationUtils()

    fun parseDuration(value: String): ParseResult =
        try {
            // The utility returns whole seconds, so Duration.ofSeconds builds the Duration. Only
            // InvalidDurationException becomes a ParseError; any other exception propagates.
            JiraFieldUtils.parseDuration(jiraDurationUtils, value, structurePluginHelper.locale).let {
                ParseResult.Success(Duration.ofSeconds(it))
            }
        } catch (e: InvalidDurationException) {
            ParseResult.ParseError(e.localizedMessage)
        }

    /**
     * Takes milliseconds, the same unit DurationValue stores.
     */
    fun formatDurationMillis(value: Long): String =
        JiraFieldUtils.formatDurationMillis(jiraDurationUtils, value, structurePluginHelper.locale)

}
