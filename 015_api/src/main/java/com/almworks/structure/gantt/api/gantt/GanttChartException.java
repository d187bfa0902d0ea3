/*
 * Checked exception thrown by GanttChartManager lookups, creation and removal, and by
 * GanttChartUpdateBuilder.update.
 */
package com.almworks.structure.gantt.api.gantt;

import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.Nullable;

@PublicApi
public class GanttChartException extends Exception {
    public GanttChartException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    /**
     * Passes a null cause, so getCause returns null.
     */
    public GanttChartException(@Nullable String message) {
        this(message, null);
    }
}
