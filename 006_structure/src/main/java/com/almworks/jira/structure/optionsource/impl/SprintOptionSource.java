package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.almworks.jira.structure.optionsource.SuggestedSprintBoardsService;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.Sprint;
import com.almworks.structure.commons.agile.SprintServicesWrapper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The agile plug-in's sprints. A sprint is accepted only while the spec's project is visible to the user; the open
 * sprints of the project's boards are suggested.
 */
public class SprintOptionSource extends AbstractOptionSource<Sprint> {
  private final SprintServicesWrapper mySprintServices;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final SuggestedSprintBoardsService mySuggestedSprintBoardsService;
  @Nullable
  private final ApplicationUser myUser;
  /**
   * This is read on every validation, so visibility is checked when a sprint is used, not when the
   * source is built.
   */
  private final Supplier<Boolean> myProjectVisible;

  public SprintOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<Sprint>> collectionSupplier,
    @Nullable Predicate<Sprint> filter, @NotNull SprintServicesWrapper sprintServices, @NotNull GreenHopperIntegration greenHopperIntegration,
    @NotNull SuggestedSprintBoardsService suggestedSprintBoardsService, @Nullable ApplicationUser user,
    @NotNull Supplier<Boolean> projectVisible)
  {
    super(sourceSpec, collectionSupplier, filter, null, "s.w.planning-task.sprint.placeholder");
    mySprintServices = sprintServices;
    myGreenHopperIntegration = greenHopperIntegration;
    mySuggestedSprintBoardsService = suggestedSprintBoardsService;
    myUser = user;
    myProjectVisible = projectVisible;
  }

  @NotNull
  @Override
  public Object getId(@NotNull Sprint option) {
    return option.getSprintId();
  }

  @NotNull
  @Override
  public String getName(@NotNull Sprint option) {
    return option.getName();
  }

  @Nullable
  @Override
  public String getGroupI18nKey(@NotNull Sprint option) {
    return option.isClosed() ? "s.w.options.group.sprints.closed" : null;
  }

  @Nullable
  @Override
  public Sprint getById(@NotNull Object id) {
    // Ids are parsed from their single string form only. An id that yields no number gives null.
    Long sprintId = StructureUtil.lvn(StructureUtil.getSingleString(id));
    return sprintId == null ? null : nullIfInvalid(mySprintServices.getSprint(sprintId));
  }

  @Nullable
  @Override
  public Sprint getByName(@NotNull String name) {
    // The name match is exact and case-sensitive, and the first filtered sprint with that name is
    // taken.
    return filtered().filter(s -> name.equals(s.getName())).findFirst().orElse(null);
  }

  @NotNull
  @Override
  public Comparator<Sprint> getComparator() {
    // Sprints keep their own natural order.
    return Comparator.naturalOrder();
  }

  @Override
  protected boolean runAdditionalValidation(Sprint option) {
    // A sprint is rejected while sprint services are unavailable. A null from the visibility
    // supplier counts as not visible.
    return mySprintServices.isAvailable() && Boolean.TRUE.equals(myProjectVisible.get());
  }

  @NotNull
  @Override
  public Collection<Sprint> getSuggestions() {
    // The boards come from the spec's project and the user.
    Set<Long> boards = mySuggestedSprintBoardsService.getSuggestions(mySourceSpec.getProjectId(), myUser);
    // Only open sprints on a suggested board are offered. Sprints with no board are never
    // suggested.
    return filtered().filter(s -> !s.isClosed() && s.getRapidViewId() != null && boards.contains(s.getRapidViewId()))
      .collect(Collectors.toList());
  }
}
