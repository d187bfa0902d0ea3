package com.almworks.structure.gantt.api.baseline;

import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.NotNull;

@PublicApi
public enum BaselineType {
    /**
     * Baseline data will be built based on start and finish date of gantt chart only ignoring date weights, milestones, etc.
     */
    GANTT("gantt"),
    /**
     * Baseline data will be built using Jira-based engine taking into account date weights, milestones, etc.
     */
    JIRA_BASED("jira-based");

    /**
     * Lowercase identifier kept apart from the constant name, e.g. JIRA_BASED carries
     * "jira-based".
     */
    private final String name;

    BaselineType(@NotNull String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
