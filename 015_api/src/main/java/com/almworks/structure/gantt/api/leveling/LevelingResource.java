package com.almworks.structure.gantt.api.leveling;

import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.NotNull;

/**
 * Resource that will be assigned to tasks for schedule calculation during leveling run.
 * User-type resource is an explicit Jira user that should be present in assignee field.
 * Team is a set of Jira users that gantt chart could have in any of assignee/responsible person/owner fields.
 * In case of user resource, key should be {@link com.atlassian.jira.user.ApplicationUser#getKey()}, and in case of team - {@link com.atlassian.jira.bc.group.search.GroupPickerSearchService.GroupSuggestion#id}.
 */
@PublicApi
public interface LevelingResource {

    /**
     * Unique identifier of Jira user or group of Jira users
     */
    @NotNull
    String getKey();

    /**
     * Whether key points to a single user or to a group of users
     */
    @NotNull
    LevelingResourceType getType();
}
