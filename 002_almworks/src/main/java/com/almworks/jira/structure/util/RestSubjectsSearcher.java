/*
 * Serves picker searches for groups, project roles, projects, agile boards and project fix
 * versions. Each public search method turns its source objects into SearchItem entries and passes
 * them to searchItems. searchItems filters by the query, caps the count, highlights matches in
 * bold and adds optional translated header and footer labels. An empty result is returned as
 * Optional.empty rather than as an empty group.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.rest.v1.data.RestSearchGroup;
import com.almworks.jira.structure.rest.v1.data.RestSearchItem;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class RestSubjectsSearcher {
  /**
   * Hard upper bound on returned items. A caller-supplied limit can only lower it.
   */
  private static final int DEFAULT_MAX_RESULTS = 20;

  private final StructurePluginHelper myHelper;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final VersionManager myVersionManager;

  public RestSubjectsSearcher(StructurePluginHelper helper, GreenHopperIntegration greenHopperIntegration, VersionManager versionManager) {
    myHelper = helper;
    myGreenHopperIntegration = greenHopperIntegration;
    myVersionManager = versionManager;
  }

  public Optional<RestSearchGroup> searchGroups(@Nullable String query, @Nullable Integer maxResults) {
    // A group's name serves as both its value and its label, and it has no title.
    final List<SearchItem> groupList = myHelper.getAvailableGroupsForCurrentUser().stream()
      .map(group -> new SearchItem(group.getName(), group.getName(), null))
      .collect(Collectors.toList());
    String headerLabel = "s.manage.edit.select.groups.label";
    String footerLabel = "s.manage.edit.select.groups.footer";
    return searchItems(query, maxResults, groupList, headerLabel, footerLabel);
  }

  public Optional<RestSearchGroup> searchProjectRoles(@Nullable String query, @Nullable Integer maxResults) {
    // Roles are identified by their id as a string and searched by name.
    final List<SearchItem> roleList = myHelper.getAvailableRoles().stream()
      .map(role -> new SearchItem(String.valueOf(role.getId()), role.getName(), role.getDescription()))
      .collect(Collectors.toList());
    String headerLabel = "s.tpl.step.general.share.roles.title";
    String footerLabel = "s.manage.edit.select.roles.footer";
    return searchItems(query, maxResults, roleList, headerLabel, footerLabel);
  }

  public Optional<RestSearchGroup> findProjects(@Nullable String query, @Nullable Integer maxResults) {
    final List<SearchItem> projectsList = myHelper.getStructureProjectsForCurrentUser().stream()
      .map(project -> new SearchItem(String.valueOf(project.getId()), project.getName(), project.getDescription()))
      .collect(Collectors.toList());
    String footerLabel = "s.manage.edit.select.projects.footer";
    return searchItems(query, maxResults, projectsList, null, footerLabel);
  }

  public Optional<RestSearchGroup> searchAgileBoards(@Nullable String query, @Nullable Integer maxResults) {
    final List<SearchItem> boardsList = myGreenHopperIntegration.getRapidViews(myHelper.getUser()).stream()
      .map(board -> new SearchItem(String.valueOf(board.getId()), board.getName(), board.getName()))
      .collect(Collectors.toList());
    String footerLabel = "s.manage.edit.select.boards.footer";
    return searchItems(query, maxResults, boardsList, null, footerLabel);
  }

  public Optional<RestSearchGroup> searchProjectFixVersions(@Nullable String query, @Nullable Integer maxResults, Collection<Long> projectIds) {
    // Versions from all given projects are merged and sorted by search value before the limit
    // applies, so the first results are alphabetical. The other searches keep their source order.
    final List<SearchItem> versionsList = projectIds.stream()
      .map(myVersionManager::getVersions)
      .flatMap(Collection::stream)
      .map(version -> createSearchItem(version, projectIds.size() > 1))
      .sorted(Comparator.comparing(item -> item.searchValue))
      .collect(Collectors.toList());
    String footerLabel = "s.manage.edit.select.versions.footer";
    return searchItems(query, maxResults, versionsList, null, footerLabel);
  }

  /**
   * When several projects are searched, the version is matched and sorted by "name (project)", so
   * equal version names from different projects can be told apart. The full name and project id
   * always go into the item params.
   */
  private SearchItem createSearchItem(Version version, boolean multipleProjects) {
    SearchItem searchItem = new SearchItem(String.valueOf(version.getId()), version.getName(), version.getName());
    final String versionFullName = version.getName() + " (" + version.getProject().getName() + ")";
    searchItem.addParam("versionFullName", versionFullName);
    searchItem.addParam("projectId", String.valueOf(version.getProject().getId()));
    if (multipleProjects) {
      searchItem.setSearchValue(versionFullName);
    }
    return searchItem;
  }

  public Optional<RestSearchGroup> searchItems(
    @Nullable String query,
    @Nullable Integer maxResults,
    Collection<SearchItem> searchItems,
    @Nullable String headerLabel,
    @Nullable String footerLabel)
  {
    // The limit is applied after filtering, so it counts matching items only.
    final int resultsLimit = chooseResultsLimit(maxResults);
    final NameSearcher searcher = new NameSearcher(query);

    RestSearchGroup restGroup = new RestSearchGroup();
    restGroup.items = searchItems.stream()
      .filter(searchItem -> filterValue(searcher, searchItem.searchValue))
      .limit(resultsLimit)
      .map(subject -> createRestSearchItem(subject, searcher))
      .collect(Collectors.toList());
    // With no matches, no header or footer is computed.
    if (restGroup.items.isEmpty()) {
      return Optional.empty();
    }
    if (StringUtils.isNotBlank(headerLabel)) {
      restGroup.label = myHelper.getI18n().getText(headerLabel);
    }
    if (StringUtils.isNotBlank(footerLabel)) {
      // The total counts every candidate, not just the matches. For example, 50 groups with 3
      // matches gives showing 3 and total 50, so the footer is added. With 10 candidates that all
      // match and a limit of 20, no footer appears.
      int total = searchItems.size();
      int showing = Math.min(total, restGroup.items.size());
      if (total > showing) {
        restGroup.footer = myHelper.getI18n().getText(footerLabel, showing, total, null);
      }
    }
    return Optional.of(restGroup);
  }

  /**
   * A null, zero or negative limit gives 20. Otherwise the smaller of the limit and 20 is used: 5
   * gives 5, and 50 gives 20.
   */
  private int chooseResultsLimit(Integer limit) {
    if (limit != null && limit > 0) {
      return Math.min(limit, DEFAULT_MAX_RESULTS);
    } else {
      return DEFAULT_MAX_RESULTS;
    }
  }

  private boolean filterValue(NameSearcher searcher, String value) {
    // When the searcher reports no usable query, every item passes.
    if (searcher.isValid()) {
      return searcher.matches(value);
    }
    return true;
  }

  private RestSearchItem createRestSearchItem(@NotNull SearchItem searchItem, @NotNull NameSearcher searcher) {
    final RestSearchItem restSearchItem = new RestSearchItem(
      searchItem.value, searchItem.label, searchItem.title,
      createHTML(searchItem, searcher), null, null);
      // Params are copied only when present, leaving the REST item's own defaults otherwise.
      if (!searchItem.params.isEmpty()) {
        restSearchItem.addParams(searchItem.params);
      }
      return restSearchItem;
  }

  private static String createHTML(@NotNull SearchItem searchItem, @NotNull NameSearcher searcher) {
    // Highlights the matched part of the same value the filter checked, not necessarily the label.
    return searcher.wrapMatchHtml(searchItem.searchValue, "<b>", "</b>");
  }

  /**
   * Candidate for a search. searchValue starts as the label and is what gets filtered, sorted and
   * highlighted. value, label and title go to the REST item unchanged.
   */
  public static class SearchItem {
    private final String value;
    private final String label;
    private final String title;
    private String searchValue;
    private final Map<String, String> params = new HashMap<>();

    public SearchItem(String value, String label, String title) {
      this.value = value;
      this.label = label;
      this.title = title;
      this.searchValue = label;
    }

    public void addParam(String paramKey, String paramValue) {
      params.put(paramKey, paramValue);
    }

    public void setSearchValue(String searchValue) {
      this.searchValue = searchValue;
    }
  }
}
