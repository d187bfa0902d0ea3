/*
 * Filters generated rows by sprint state. Rows for active, future or closed sprints, and the
 * grouper's "no sprint" backlog row, are kept only when their state is selected; every other row
 * passes. The form methods convert between checkbox values and stored boolean parameters, and
 * reject a selection of no states or of all states. getFilterFunction reads the selection once and
 * returns a per-row predicate. That predicate also records sprint rows into a change filter
 * registered on the generation context. The filter is offered only when the agile integration
 * reports a positive version.
 */
package com.almworks.jira.structure.extension.generator.filter;

import com.almworks.structure.commons.agile.Sprint;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.generator.GeneratorPreset;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.grouper.SprintGrouper;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.atlassian.jira.util.ErrorCollection;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SprintFilter extends AbstractGenerator.Filter {
  private final StructurePluginHelper myHelper;
  /**
   * Used only by isAvailable to check that the agile integration is present.
   */
  private final GreenHopperIntegration myIntegration;

  public SprintFilter(StructurePluginHelper helper, GreenHopperIntegration integration) {
    myHelper = helper;
    myIntegration = integration;
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) {
    // The defaults tick active, future and backlog and leave closed unset, so a new filter hides
    // closed sprints.
    form.put(SprintState.ACTIVE.key, "true");
    form.put(SprintState.FUTURE.key, "true");
    form.put(SprintState.BACKLOG.key, "true");
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    Map<String, Object> parameters = new LinkedHashMap<>();
    // Every state key is written as a parsed boolean, and the LinkedHashMap keeps enum order:
    // ACTIVE, FUTURE, CLOSED, BACKLOG.
    Arrays.stream(SprintState.values()).forEach(s -> parameters.put(s.key, StructureUtil.getSingleParameterBoolean(form, s.key)));
    long selectedCount = getSelectedStates(parameters).count();
    // Selecting none would hide every sprint row and selecting all four would hide nothing, so
    // both add an error on "options". The parameters are still returned.
    if (selectedCount == 0) {
      errors.addError("options", myHelper.getI18n().getText("s.ext.gen.filter.sprint.error.none"));
    } else if (selectedCount == SprintState.values().length) {
      errors.addError("options", myHelper.getI18n().getText("s.ext.gen.filter.sprint.error.all"));
    }
    return parameters;
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    // Each state gets a boolean from isSelected, so a key missing from the stored parameters falls
    // back to that state's defaultSelected.
    Arrays.stream(SprintState.values()).forEach(s -> form.put(s.key, s.isSelected(parameters)));
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    // The localized names of the selected states are joined with ", ", so two selected states give
    // two names separated by a comma.
    summaryParameters.put("selected", getSelectedStates(parameters).map(s -> myHelper.getI18n().getText("s.ext.gen.filter.sprint.name.+" + s.key)).collect(Collectors.joining(", ")));
  }

  /**
   * A new stream is built on each call because streams are single-use. It yields the selected
   * states in declaration order.
   */
  private static Stream<SprintState> getSelectedStates(@NotNull Map<String, Object> parameters) {
    return Arrays.stream(SprintState.values()).filter(s -> s.isSelected(parameters));
  }

  @Override
  public boolean isAvailable() {
    // With a version of zero or less the filter is not offered.
    return myIntegration.getGreenHopperVersion() > 0;
  }

  @Nullable
  @Override
  public List<GeneratorPreset> getPresets() {
    // The single preset turns on active, future and backlog. CLOSED is absent, so isSelected falls
    // back to its default false. It also sets "level" to 1.
    return Collections.singletonList(new GeneratorPreset(
      myHelper.getI18n().getText("s.ext.gen.filter.sprint.preset.hide-closed"),
      ImmutableMap.of(SprintState.ACTIVE.key, true, SprintState.FUTURE.key, true, SprintState.BACKLOG.key, true, "level", 1)
    ));
  }

  @Nullable
  @Override
  public StructureGenerator.Filter.FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    // The recording filter is registered before the predicate exists; the predicate then fills it
    // row by row.
    RecordingItemChangeFilter eventFilter = BasicItemChangeFilter.createRecording();
    context.addItemChangeFilter(eventFilter);
    // The selection is materialized once so the per-row predicate does not re-read the parameters.
    List<SprintState> selectedStates = getSelectedStates(parameters).collect(Collectors.toList());
    return row -> {
      SprintState sprintState = getSprintState(row);
      // Rows that are neither sprints nor the backlog always pass.
      if (sprintState == null) {
        return true;
      }
      if (sprintState != SprintState.BACKLOG) {
        // the backlog row is not recorded for change tracking
        eventFilter.recordItem(row);
      }
      // With the default parameters a closed sprint row maps to CLOSED, which is not in the list,
      // so it returns false; the backlog row returns true.
      return selectedStates.contains(sprintState);
    };
  }

  @Nullable
  private SprintState getSprintState(@NotNull StructureRow row) {
    // The backlog is found by equality with the grouper's NO_SPRINT identity, and this is checked
    // before the item type.
    if (SprintGrouper.NO_SPRINT.equals(row.getItemId())) {
      return SprintState.BACKLOG;
    }
    if ("com.almworks.jira.structure:type-sprint".equals(row.getItemId().getItemType())) {
      Sprint item = row.getItem(Sprint.class);
      // A sprint row whose item cannot be loaded gets null and therefore passes the filter.
      if (item == null) {
        return null;
      }
      // A sprint state other than these three falls through to the null return below.
      switch (item.getState()) {
        case ACTIVE:
          return SprintState.ACTIVE;
        case FUTURE:
          return SprintState.FUTURE;
        case CLOSED:
          return SprintState.CLOSED;
      }
    }
    return null;
  }

  private enum SprintState {
    ACTIVE("active", false),
    FUTURE("future", false),
    CLOSED("closed", false),
    BACKLOG("backlog", true);

    /**
     * Used both as the parameter and form key and as the suffix of the localized state name.
     */
    final String key;
    final boolean defaultSelected;

    SprintState(String key, boolean defaultSelected) {
      this.key = key;
      this.defaultSelected = defaultSelected;
    }

    boolean isSelected(@NotNull Map<String, Object> parameters) {
      String str = StructureUtil.getSingleParameter(parameters, key);
      // If no value is stored, the state's default applies; otherwise only "true", ignoring case,
      // counts as selected.
      return str == null ? defaultSelected : Boolean.parseBoolean(str);
    }
  }
}
