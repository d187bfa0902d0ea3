/*
 * Adapts Jira's custom-field DoubleConverter to the Gantt DoubleConverter interface by delegating
 * both directions.
 */
package com.almworks.structure.gantt.rest.data.config

import com.almworks.structure.gantt.config.DoubleConverter

internal class JiraDoubleConverter(
    private val converter: com.atlassian.jira.issue.customfields.converters.DoubleConverter
) : DoubleConverter {
    override fun getDouble(value: String): Double =
        converter.getDouble(value)

    override fun getString(value: Double?): String? =
        converter.getString(value)

    companion object {
        // Maps a null Jira converter to null, matching the nullable converter parameters used
        // elsewhere.
        @JvmStatic
        fun com.atlassian.jira.issue.customfields.converters.DoubleConverter?.forConfig(): JiraDoubleConverter? =
            this?.let { JiraDoubleConverter(it) }
    }
}
