/*
 * Key strings for the params map given to BaselineManager.createBaseline, changed via
 * BaselineUpdateBuilder.setParam and read back from Baseline.getParams.
 */
package com.almworks.structure.gantt.api.baseline;

import com.atlassian.annotations.PublicApi;

/**
 * Params for baseline formatting
 */
@PublicApi
public interface BaselineParams {
    String SINGLE_START_AS_MILESTONE_PARAM = "singleStartAsMilestone";
    String SINGLE_FINISH_AS_MILESTONE_PARAM = "singleFinishAsMilestone";
    String START_DATE_SPEC_PARAM = "startDateSpec";
    String FINISH_DATE_SPEC_PARAM = "finishDateSpec";
}
