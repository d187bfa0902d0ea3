/*
 * Wraps the view calendar id from the config's base in a new GanttPresentationSettings on every
 * invoke.
 */
package com.almworks.structure.gantt.config

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderPresentationSettingsClosure2(
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider
) : () -> GanttPresentationSettings {

    override fun invoke(): GanttPresentationSettings {
        return GanttPresentationSettings(serviceProvider.config.base.getViewCalendarId())
    }
}
