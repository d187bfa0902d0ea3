package com.almworks.jira.structure.services;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.rest.data.ErrorReport;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.query.Query;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A service that searches JIRA issues, separating the found issues into those within a target
 * (structure, forest or issue set) and those outside of it.
 */
public interface StructureSearchService {
  /**
   * Each call returns a new task to configure and run once.
   */
  SearchTask createTask();


  /**
   * Configuration and runner for a single search task.
   */
  interface SearchTask
  {
    /**
     * Sets the structure whose forest is the search target.
     */
    void setTargetStructure(Long structureId);

    /**
     * Specifies target version of the structure.
     */
    void setTargetVersion(Integer version);

    /**
     * Sets the forest that is the search target.
     */
    void setTargetForest(Forest forest);

    /**
     * Sets the issues that are the search target.
     */
    void setTargetIssues(LongList issues);

    /**
     * Limits the number of found issues outside of the target that are retrieved.
     */
    void setMaximumUntargetedRetrieved(int limit);

    /**
     * Adds a JQL string to the search criteria.
     */
    void addJql(String jql);

    /**
     * Adds a saved filter to the search criteria.
     */
    void addUserSearch(String userKey, String searchName);

    /**
     * After this call the search does not use SJQL.
     */
    void disableSjqlSearch();

    /**
     * Null when no search request was used in the task.
     */
    @Nullable
    SearchRequest getFirstUsedSearchRequest();

    void addQuery(Query lookForQuery);

    /**
     * Runs the search with the criteria and target set before; results are read through the
     * getters below.
     */
    void search();

    /**
     * The issues found within the target.
     */
    LongList getTargetIssuesFound();

    /**
     * The issues found within the target, sorted.
     */
    LongList getTargetIssuesFoundSorted();

    /**
     * The found issues that are not in the target.
     * The number of those is limited via {@link #setMaximumUntargetedRetrieved}.
     */
    LongList getNonTargetIssuesFound();

    /**
     * The number of the found issues that are not in the target.
     */
    int getTotalNonTargetIssues();

    /**
     * Errors gathered while searching; the shown interface does not say whether search throws
     * instead.
     */
    List<ErrorReport> getErrors();
  }
}
