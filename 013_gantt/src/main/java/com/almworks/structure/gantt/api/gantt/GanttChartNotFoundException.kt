/*
 * Builds the not-found chart error text from the caller's i18n for the given gantt id.
 */
package com.almworks.structure.gantt.api.gantt

import com.almworks.jira.structure.api.i18n.I18n

class GanttChartNotFoundException(ganttId: Long, i18n: I18n) :
        GanttChartException(i18n.getText("s.gantt.public.api.gantt-chart.error.forbidden.edit", ganttId))
