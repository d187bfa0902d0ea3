/*
 * Decides which structures the structure panel opens with for a page, an optional project and an
 * optional issue. UI settings and the auto-switch strategy are resolved first, then the default
 * structure; an archived project default is replaced by the system default when that is distinct
 * and not archived. The initial structure is chosen from a fixed series of candidates: the only
 * viewable structure, the preferred id, a structure forced by the navigation hint, then one picked
 * by the strategy from recent, default and issue-containing structures. Each candidate is loaded
 * with VIEW permission, and a StructureException moves on to the next.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.settings.AutoSwitchStrategy;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.settings.UISettings;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.services2g.StructureManagerInternals;
import com.almworks.jira.structure.services2g.StructureRecentsManager;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureUIConfigurator {
  private final StructureConfiguration myConfiguration;
  private final StructureManagerInternals myStructureManager;
  private final StructureRecentsManager myRecentsManager;

  public StructureUIConfigurator(StructureConfiguration configuration, 
    StructureManagerInternals structureManager, StructureRecentsManager recentsManager) 
  {
    myConfiguration = configuration;
    myStructureManager = structureManager;
    myRecentsManager = recentsManager;   
  }

  @NotNull
  public StructurePanelUIConfiguration getStructurePanelUIConfiguration(@NotNull StructurePage page, @Nullable Project project,
    @Nullable Issue issue, @Nullable String navigationHint, @Nullable Long preferredStructureId)
  {
    StructurePanelUIConfiguration r = new StructurePanelUIConfiguration();
    UISettings settings = myConfiguration.getUISettings(StructureAuth.getUser(), project);
    r.setUISettings(settings);
    // A page with no configured strategy gets the plugin default, so the strategy passed on below
    // is never null.
    AutoSwitchStrategy strategy = settings.getAutoSwitchStrategy(page);
    if (strategy == null) {
      strategy = AutoSwitchStrategy.PLUGIN_DEFAULT_AUTOSWITCH_STRATEGY;
    }
    r.setAutoSwitchStrategy(strategy);
    Long defaultStructure = myConfiguration.getDefaultStructureId(project);
    try {
      // Archive checks here ignore access rights; a missing permission only shows up as the
      // StructureException from getStructure.
      if (myStructureManager.isArchivedNoAccessCheck(defaultStructure)) {
        if (project != null) {
          // If project's default structure is archived, we can try fallback to system default
          long systemDefault = myConfiguration.getDefaultStructureId(null);
          if (systemDefault != defaultStructure && !myStructureManager.isArchivedNoAccessCheck(systemDefault)) {
            defaultStructure = systemDefault;
          } else {
            // The project default is archived and the system default is the same structure or
            // archived too, so there is no default.
            defaultStructure = null;
          }
        } else {
          defaultStructure = null;
        }
      }
      // Only a structure the user can view is stored; on exception no default is set and
      // setInitialStructure receives a null default id.
      r.setDefaultStructure(myStructureManager.getStructure(defaultStructure, PermissionLevel.VIEW));
    } catch (StructureException e) {
      // ignore, might be archived or user might have no permissions for this structure
      defaultStructure = null;
    }
    setInitialStructure(r, issue, navigationHint, settings, strategy, defaultStructure, preferredStructureId);
    return r;
  }

  private void setInitialStructure(@NotNull StructurePanelUIConfiguration r, @Nullable Issue issue,
    @Nullable String navigationHint, @NotNull UISettings settings,
    @NotNull AutoSwitchStrategy strategy, @Nullable Long defaultStructure, @Nullable Long preferredStructureId)
  {
    // A user who can view exactly one structure always gets it, marked as single, before any
    // preference is considered.
    Long singleStructure = myStructureManager.getSingleViewableStructureId();
    if (singleStructure != null) {
      try {
        r.setInitialStructure(myStructureManager.getStructure(singleStructure, PermissionLevel.VIEW));
        r.setSingleStructure(true);
        return;
      } catch (StructureException e) {
        // ignore
      }
    }

    // An explicit preferred id beats the navigation hint and the strategy, but only if it loads
    // with VIEW permission.
    if (preferredStructureId != null) {
      try {
        r.setInitialStructure(myStructureManager.getStructure(preferredStructureId, PermissionLevel.VIEW));
        return;
      } catch (StructureException e) {
        // ignore
      }
    }
    
    Boolean force = settings.getKeepStructureWhileNavigating();
    Long forcedStructure = null;
    if (force == null || force) // null means "enabled by default"
      forcedStructure = getForcedStructureId(navigationHint, issue);
    
    if (forcedStructure != null) {
      try {
        r.setInitialStructure(myStructureManager.getStructure(forcedStructure, PermissionLevel.VIEW));
        return;
      } catch (StructureException e) {
        // ignore
      }
    }

    // Last candidate: the strategy-based choice, which may itself be null.
    Long initialStructure = selectInitialStructureId(strategy, issue, defaultStructure);
    if (initialStructure != null) {
      try {
        r.setInitialStructure(myStructureManager.getStructure(initialStructure, PermissionLevel.VIEW));
        return;
      } catch (StructureException e) {
        // ignore
      }
    }

    // Reached only when every candidate was absent or failed to load, leaving the initial
    // structure unset.
    assert r.getInitialStructure() == null;
  }
  
  @Nullable
  private Long getForcedStructureId(@Nullable String navigationHintCookie, @Nullable Issue issue) {
    if (navigationHintCookie == null || navigationHintCookie.length() == 0 || issue == null)
      return null;
    String[] parts = navigationHintCookie.split("\\|");
    if (parts.length < 3)
      return null;
    if (!StructureUtil.nn(issue.getKey()).equals(parts[2]))
      return null;
    long id = StructureUtil.lv(parts[0], 0L);
    if (id <= 0)
      return null;
    return id;
  }

  @Nullable
  private Long selectInitialStructureId(@Nullable AutoSwitchStrategy strategy, @Nullable Issue issue,
    @Nullable Long defaultStructure)
  {
    // The most recently used structure the user can still access serves as the current structure
    // for every strategy.
    Long currentStructure = myRecentsManager.getMostRecentAccessibleStructureId(StructureAuth.getUser());
    if (strategy == null) strategy = AutoSwitchStrategy.PLUGIN_DEFAULT_AUTOSWITCH_STRATEGY;

    // Unless we have an issue, STRUCTURE_WITH_ISSUE is meaningless
    if (strategy == AutoSwitchStrategy.STRUCTURE_WITH_ISSUE && issue == null) {
      strategy = AutoSwitchStrategy.AUTOSWITCH_OFF;
    }
    
    // DEFAULT_STRUCTURE prefers the default over the current structure and AUTOSWITCH_OFF the
    // reverse; any other strategy value yields null.
    switch (strategy) {
      case STRUCTURE_WITH_ISSUE:
        return getInitialStructureWithIssue(issue, currentStructure, defaultStructure);
      case DEFAULT_STRUCTURE:
        return defaultStructure != null ? defaultStructure : currentStructure;
      case AUTOSWITCH_OFF:
        return currentStructure != null ? currentStructure : defaultStructure;
    }
    return null;
  }

  @Nullable
  private Long getInitialStructureWithIssue(@Nullable Issue issue, @Nullable Long currentStructure, @Nullable Long defaultStructure) {
    if (issue == null) {
      // we check for that in selectInitialStructureId()
      return null;
    }
    Long issueId = issue.getId();
    // The current structure wins if it already holds the issue, then the default structure if it
    // does; both checks ignore access rights.
    if (currentStructure != null && myStructureManager.isIssueInStructureNoAccessCheck(issueId, currentStructure))
    {
      return currentStructure;
    }
    if (defaultStructure != null && myStructureManager.isIssueInStructureNoAccessCheck(issueId, defaultStructure)) {
      return defaultStructure;
    }
    
    List<Structure> structures = myStructureManager.getViewableStructuresWithIssue(issueId);
    // No viewable structure holds the issue: keep the current one if it is unarchived and
    // viewable, otherwise use the default.
    if (structures.isEmpty()) {
      return !myStructureManager.isArchivedNoAccessCheck(currentStructure) &&
        myStructureManager.isAccessible(currentStructure, PermissionLevel.VIEW) ? currentStructure : defaultStructure;
    }
    // A single match is returned directly, without the archive filter that the multi-match path
    // applies.
    if (structures.size() == 1) {
      return structures.get(0).getId();
    }
    // With several matches, the first unarchived match found in the user's recents wins, ignoring
    // the first recents entry; failing that, the first unarchived match in list order, then the
    // default.
    Set<Long> structureIds = StructureFunc.UNARCHIVED_STRUCTURE_ID.hashSet(structures);
    List<Structure> recents = myRecentsManager.getRecentStructures(StructureAuth.getUser());
    for (Structure recent : Iterables.skip(recents, 1)) {
      final Long id = recent.getId();
      if (structureIds.contains(id)) {
        return id;
      }
    }
    for (Structure s : structures) {
      if (!s.isArchived()) 
        return s.getId();
    }
    return defaultStructure;
  }
}
