package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.almworks.jira.structure.optionsource.RecentsSearchService;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.util.I18nHelper;

import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The host's projects: by id, by key or name; the user's recent projects are suggested. */
public class ProjectOptionSource extends AbstractOptionSource<Project> {
  private final ProjectManager myProjectManager;
  private final AvatarService myAvatarService;
  private final RecentsSearchService myRecentsSearchService;
  private final I18nHelper myI18nHelper;
  @Nullable
  private final ApplicationUser myUser;

  public ProjectOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<Project>> collectionSupplier,
    @Nullable Predicate<Project> filter, @NotNull ProjectManager projectManager, @NotNull AvatarService avatarService,
    @NotNull RecentsSearchService recentsSearchService, @NotNull I18nHelper i18nHelper, @Nullable ApplicationUser user)
  {
    // The placeholder text shown before a project is chosen comes from this i18n key.
    super(sourceSpec, collectionSupplier, filter, null, "s.w.planning-task.project.placeholder");
    myProjectManager = projectManager;
    myAvatarService = avatarService;
    myRecentsSearchService = recentsSearchService;
    myI18nHelper = i18nHelper;
    myUser = user;
  }

  @NotNull
  @Override
  public Object getId(@NotNull Project option) {
    return option.getId();
  }

  @NotNull
  @Override
  public String getName(@NotNull Project option) {
    return option.getName();
  }

  @NotNull
  @Override
  public String getLabel(@NotNull Project option) {
    // A project named Website with key WEB is labelled "Website (WEB)", so projects with the same
    // name can be told apart.
    return option.getName() + " (" + option.getKey() + ")";
  }

  @Nullable
  @Override
  public String getIconURL(@NotNull Project option) {
    // A null avatar URI gives no icon, although hasIcons is always true.
    URI uri = myAvatarService.getProjectAvatarURL(option, Avatar.Size.SMALL);
    return uri == null ? null : uri.toString();
  }

  @Override
  public boolean hasIcons() {
    return true;
  }

  @Nullable
  @Override
  public String getGroupI18nKey(@NotNull Project option) {
    // Archived projects get their own group; null leaves a project in the default group.
    return option.isArchived() ? "s.w.options.group.projects.archived" : null;
  }

  @Nullable
  @Override
  public Project getById(@NotNull Object id) {
    // the stored form of a project field is its id as a JSON number (a double)
    Long projectId = id instanceof Number ? Long.valueOf(((Number) id).longValue()) : StructureUtil.lvn(StructureUtil.getSingleString(id));
    // Number ids are truncated with longValue, so a stored 10001.0 looks up project 10001. Other
    // ids are read from their single string form. An id that yields no number gives null.
    return projectId == null ? null : nullIfInvalid(myProjectManager.getProjectObj(projectId));
  }

  @Nullable
  @Override
  public Project getByName(@NotNull String name) {
    // A key match wins. The name is tried only when no project has that key.
    Project project = myProjectManager.getProjectObjByKey(name);
    // The name match ignores case and only looks at the filtered projects. If two names differ
    // only in case, the first one found is taken.
    if (project == null) project = filtered().filter(p -> name.equalsIgnoreCase(p.getName())).findFirst().orElse(null);
    return nullIfInvalid(project);
  }

  @NotNull
  @Override
  public Comparator<Project> getComparator() {
    // Projects are ordered by name, ignoring case.
    return Comparator.comparing(Project::getName, String.CASE_INSENSITIVE_ORDER);
  }

  @Override
  protected boolean runAdditionalValidation(Project option) {
    // Projects need no checks beyond those of the base class.
    return true;
  }

  @NotNull
  @Override
  public Collection<Project> getSuggestions() {
    // The user may be null. Each recent id is turned back into a project through getById, so
    // recents that fail those checks are dropped.
    return myRecentsSearchService.getRecents(UserHistoryItem.PROJECT, myUser,
      id -> getById(id));
  }
}
