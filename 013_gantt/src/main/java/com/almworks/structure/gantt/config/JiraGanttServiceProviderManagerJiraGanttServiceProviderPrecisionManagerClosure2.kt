/*
 * Creates a PrecisionManager from the precision in the config's base; the cast requires that base
 * to be a GlobalParams and throws ClassCastException otherwise.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.precision.PrecisionManager

internal class JiraGanttServiceProviderManagerJiraGanttServiceProviderPrecisionManagerClosure2(
        private val serviceProvider: JiraGanttServiceProviderManager.JiraGanttServiceProvider
) : () -> PrecisionManager {

    override fun invoke(): PrecisionManager {
        return PrecisionManager.create((serviceProvider.config.base as GlobalParams).getPrecision())
    }
}
