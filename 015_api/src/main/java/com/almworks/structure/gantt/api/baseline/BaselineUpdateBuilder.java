package com.almworks.structure.gantt.api.baseline;

import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder for baseline updates
 */
@PublicApi
public interface BaselineUpdateBuilder {
    /**
     * Set new name for baseline
     */
    BaselineUpdateBuilder setName(@NotNull String name);

    /**
     * Set new value for baseline param
     */
    BaselineUpdateBuilder setParam(@NotNull String key, @Nullable Object value);

    /**
     * Update baseline with changes, if no parameters were changed then exception will be thrown
     */
    void update() throws GanttBaselineException;
}
