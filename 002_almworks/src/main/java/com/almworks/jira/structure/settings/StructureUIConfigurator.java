/*
 * Decides which structure the panel opens with and which one is the default, for a given page,
 * project, issue and navigation hint. getStructurePanelUIConfiguration reads the settings for the
 * current user and project, fixes the auto-switch strategy and resolves a non-archived default.
 * setInitialStructure then tries candidates in a fixed priority: the only viewable structure, the
 * caller's preferred id, the id in the navigation hint, and finally the choice made by the
 * strategy. Each candidate is loaded with VIEW permission, and a StructureException simply moves
 * on to the next candidate.
 */
package com.almworks.jira.structure.settings;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.settings.AutoSwitchStrategy;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.settings.UISettings;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.structure.StructureManagerInternals;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.StructureFunc;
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

  public StructureUIConfigurator(StructureConfiguration configuration, StructureManagerInternals structureManager, StructureRecentsManager recentsManager) {
    myConfiguration = configuration;
    myStructureManager = structureManager;
    myRecentsManager = recentsManager;
  }

  @NotNull
  public StructurePanelUIConfiguration getStructurePanelUIConfiguration(@NotNull StructurePage page,
    @Nullable Project project, @Nullable Issue issue, @Nullable String navigationHint, @Nullable Long preferredStructureId)
  {
    StructurePanelUIConfiguration r = new StructurePanelUIConfiguration();
    UISettings settings = myConfiguration.getUISettings(StructureAuth.getUser(), project);
    r.setUISettings(settings);
    AutoSwitchStrategy strategy = settings.getAutoSwitchStrategy(page);
    // The settings may give null for the issue and project pages when nothing is configured; the
    // plugin default takes its place so the configuration always holds a strategy.
    if (strategy == null) strategy = AutoSwitchStrategy.PLUGIN_DEFAULT_AUTOSWITCH_STRATEGY;
    r.setAutoSwitchStrategy(strategy);
    Long defaultStructure = myConfiguration.getDefaultStructureId(project);
    try {
      // An archived default is replaced: for a project, the system-wide default is used when it
      // differs and is not archived; otherwise there is no default.
      if (myStructureManager.isArchivedNoAccessCheck(defaultStructure)) {
        if (project != null) {
          long systemDefault = myConfiguration.getDefaultStructureId(null);
          if (systemDefault != defaultStructure && !myStructureManager.isArchivedNoAccessCheck(systemDefault))
            defaultStructure = systemDefault;
          else
            defaultStructure = null;
        } else {
          defaultStructure = null;
        }
      }
      // If loading fails with StructureException, the catch clears the id, so no default structure
      // is set and the initial-structure choice receives null for it.
      r.setDefaultStructure(myStructureManager.getStructure(defaultStructure, PermissionLevel.VIEW));
    } catch (StructureException e) {
      defaultStructure = null;
    }
    setInitialStructure(r, issue, navigationHint, settings, strategy, defaultStructure, preferredStructureId);
    return r;
  }

  private void setInitialStructure(@NotNull StructurePanelUIConfiguration r, @Nullable Issue issue,
    @Nullable String navigationHint, @NotNull UISettings settings, @NotNull AutoSwitchStrategy strategy, @Nullable Long defaultStructure, @Nullable Long preferredStructureId)
  {
    Long singleStructure = myStructureManager.getSingleViewableStructureId();
    if (singleStructure != null) {
      try {
        // When the user can view exactly one structure, it beats every other candidate and marks
        // the configuration as single-structure.
        r.setInitialStructure(myStructureManager.getStructure(singleStructure, PermissionLevel.VIEW));
        r.setSingleStructure(true);
        return;
      } catch (StructureException e) {
        // ignored
      }
    }

    if (preferredStructureId != null) {
      try {
        r.setInitialStructure(myStructureManager.getStructure(preferredStructureId, PermissionLevel.VIEW));
        return;
      } catch (StructureException e) {
        // ignored
      }
    }

    Boolean force = settings.getKeepStructureWhileNavigating();
    Long forcedStructure = null;
    // Keeping the structure while navigating is on unless it is explicitly false; null counts as
    // on.
    if (force == null || force) {
      forcedStructure = getForcedStructureId(navigationHint, issue);
      if (forcedStructure != null) {
        try {
          r.setInitialStructure(myStructureManager.getStructure(forcedStructure, PermissionLevel.VIEW));
          return;
        } catch (StructureException e) {
          // ignored
        }
      }
    }

    Long initialStructure = selectInitialStructureId(strategy, issue, defaultStructure);
    if (initialStructure != null) {
      try {
        r.setInitialStructure(myStructureManager.getStructure(initialStructure, PermissionLevel.VIEW));
        return;
      } catch (StructureException e) {
        // ignored
      }
    }

    // Reaching here means every candidate was absent or failed to load, so the initial structure
    // stays null.
    assert r.getInitialStructure() == null;
  }

  @Nullable
  private Long getForcedStructureId(@Nullable String navigationHintCookie, @Nullable Issue issue) {
    if (navigationHintCookie == null || navigationHintCookie.length() == 0 || issue == null) {
      return null;
    }
    // The hint is pipe-separated, with the structure id first and the issue key third; for
    // example, "42|a|PROJ-7" on issue PROJ-7 yields 42. A different key, fewer than three parts,
    // or an id that does not parse or is not positive all give null.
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
  private Long selectInitialStructureId(@Nullable AutoSwitchStrategy strategy, @Nullable Issue issue, @Nullable Long defaultStructure) {
    Long currentStructure = myRecentsManager.getMostRecentAccessibleStructureId(StructureAuth.getUser());
    if (strategy == null) strategy = AutoSwitchStrategy.PLUGIN_DEFAULT_AUTOSWITCH_STRATEGY;
    // STRUCTURE_WITH_ISSUE needs an issue, so without one it behaves as AUTOSWITCH_OFF.
    if (strategy == AutoSwitchStrategy.STRUCTURE_WITH_ISSUE && issue == null)
      strategy = AutoSwitchStrategy.AUTOSWITCH_OFF;
    switch (strategy) {
    case STRUCTURE_WITH_ISSUE:
      return getInitialStructureWithIssue(issue, currentStructure, defaultStructure);
    case DEFAULT_STRUCTURE:
      // DEFAULT_STRUCTURE prefers the default and falls back to the most recent structure;
      // AUTOSWITCH_OFF below checks the same two in reverse order.
      return defaultStructure != null ? defaultStructure : currentStructure;
    case AUTOSWITCH_OFF:
      return currentStructure != null ? currentStructure : defaultStructure;
    // Any other strategy value yields no initial structure.
    default:
      return null;
    }
  }

  @Nullable
  private Long getInitialStructureWithIssue(@Nullable Issue issue, @Nullable Long currentStructure, @Nullable Long defaultStructure) {
    if (issue == null) return null;
    Long issueId = issue.getId();
    // The most recent structure and then the default are kept if they already contain the issue;
    // these checks skip access control, which is applied later when the chosen id is loaded.
    if (currentStructure != null &&
      myStructureManager.isIssueInStructureNoAccessCheck(issueId, currentStructure))
    {
      return currentStructure;
    }
    if (defaultStructure != null &&
      myStructureManager.isIssueInStructureNoAccessCheck(issueId, defaultStructure))
    {
      return defaultStructure;
    }
    List<Structure> structures = myStructureManager.getViewableStructuresWithIssue(issueId);
    // When no viewable structure holds the issue, the recent structure is kept unless it is
    // archived or not viewable, in which case the default is used.
    if (structures.isEmpty()) {
      return
        (myStructureManager.isArchivedNoAccessCheck(currentStructure) || !myStructureManager.isAccessible(currentStructure, PermissionLevel.VIEW)) ?
          defaultStructure :
          currentStructure;
    }
    // A single match is returned even if it is archived, since the unarchived filter below applies
    // only when there are several matches.
    if (structures.size() == 1) {
      final Structure structure = structures.get(0);
      return structure.getId();
    }
    Set<Long> structureIds = StructureFunc.UNARCHIVED_STRUCTURE_ID.hashSet(structures);
    List<Structure> recents = myRecentsManager.getRecentStructures(StructureAuth.getUser());
    // The first recent entry is skipped, and the remaining recents are checked in order for an
    // unarchived structure that holds the issue.
    for (Structure recent : Iterables.skip(recents, 1)) {
      Long id = recent.getId();
      if (structureIds.contains(id)) {
        return id;
      }
    }
    // Failing that, the first unarchived match in the manager's order is used; if every match is
    // archived, the default is returned.
    for (Structure s : structures) {
      if (!s.isArchived())
        return s.getId();
    }
    return (defaultStructure);
  }
}
