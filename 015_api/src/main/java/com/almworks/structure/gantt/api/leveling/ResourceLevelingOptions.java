/*
 * Key strings for ResourceLevelingRunBuilder.setOption; a run's options are read back through
 * ResourceLevelingInfo.getOptions.
 */
package com.almworks.structure.gantt.api.leveling;

import com.atlassian.annotations.PublicApi;

@PublicApi
public interface ResourceLevelingOptions {
    String LEVEL_MANUAL = "levelManual";
    String LEVEL_RESOLVED = "levelResolved";
    String LEVEL_IN_PROGRESS = "levelInProgress";
    String CLEAR_LEVELING_DELAY = "clearLevelingDelay";
}
