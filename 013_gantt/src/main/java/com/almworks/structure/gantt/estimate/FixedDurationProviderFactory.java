package com.almworks.structure.gantt.estimate;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a fixed duration provider from estimation settings; callers should not rely on getting
 * the same instance twice.
 */
public interface FixedDurationProviderFactory {

    /**
     * Create a {@link FixedDurationProvider} based on estimation settings.
     *
     * @param estimationSettings Settings.
     * @return Duration adjuster instance. May be new for each invocation.
     */
    @NotNull
    FixedDurationProvider createFixedDurationProvider(@NotNull EstimationSettings estimationSettings);

}
