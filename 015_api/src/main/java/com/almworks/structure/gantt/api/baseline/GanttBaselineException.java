/*
 * Checked exception thrown by the BaselineManager reads, create and remove, and by
 * BaselineUpdateBuilder.update.
 */
package com.almworks.structure.gantt.api.baseline;

import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.Nullable;

@PublicApi
public class GanttBaselineException extends Exception {
    public GanttBaselineException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    /**
     * Passes a null cause, so getCause returns null.
     */
    public GanttBaselineException(@Nullable String message) {
        this(message, null);
    }
}
