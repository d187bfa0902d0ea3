/*
 * Checked exception thrown by getLevelingInfo and stopLeveling on ResourceLevelingManager, and by
 * apply and clear on ResourceLevelingRunBuilder.
 */
package com.almworks.structure.gantt.api.leveling;

import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.Nullable;

@PublicApi
public class ResourceLevelingException extends Exception {
    public ResourceLevelingException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    /**
     * Passes a null cause, so getCause returns null.
     */
    public ResourceLevelingException(@Nullable String message) {
        this(message, null);
    }
}
