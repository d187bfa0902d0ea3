package com.almworks.structure.gantt.api.leveling;

import com.atlassian.annotations.PublicApi;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

/**
 * Obtained from ResourceLevelingManager.createLevelingRun(ganttId). fromToday, fromProjectStart
 * and fromCustomDate each choose the run's start date; setOption takes ResourceLevelingOptions
 * keys; addUserResource and addTeamResource add USER and TEAM resources. The run starts only at
 * apply(); clear() instead removes all leveling and stops any run.
 */
@PublicApi
public interface ResourceLevelingRunBuilder {
    /**
     * Leveling run would be performed from today
     */
    @NotNull
    ResourceLevelingRunBuilder fromToday();

    /**
     * Leveling run would be performed from project start
     */
    @NotNull
    ResourceLevelingRunBuilder fromProjectStart();

    /**
     * Leveling run would be performed from custom date
     *
     * @param date is a date from which leveled items would be started
     */
    @NotNull
    ResourceLevelingRunBuilder fromCustomDate(@NotNull LocalDate date);

    /**
     * Set option that will be applied to leveling run
     * {@link ResourceLevelingOptions} contains references for used options
     */
    @NotNull
    ResourceLevelingRunBuilder setOption(@NotNull String key, @NotNull String value);

    /**
     * Add user resource for leveling run with key {@link com.atlassian.jira.user.ApplicationUser#getKey()}
     */
    @NotNull
    ResourceLevelingRunBuilder addUserResource(@NotNull String key);

    /**
     * Add team resource for leveling run with key {@link com.atlassian.jira.bc.group.search.GroupPickerSearchService.GroupSuggestion#getId()}
     */
    @NotNull
    ResourceLevelingRunBuilder addTeamResource(@NotNull String key);

    /**
     * Run resource leveling.
     */
    ResourceLevelingInfo apply() throws ResourceLevelingException;

    /**
     * Clear all leveling and stop leveling run for gantt
     */
    void clear() throws ResourceLevelingException;
}
