/*
 * Builds the OptionSourceSpec for a structure field. The option source key comes from the field's
 * type, the filter map is chosen by field id or by source key, and a project id is kept only where
 * it is needed.
 */
package com.almworks.jira.structure.optionsource;

import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanningTaskOptionSourceSpecs {
  /**
   * Filters keyed by field id; they take precedence over the per-source filters below.
   */
  private static final Map<String, Map<String, Object>> FILTERS_BY_FIELD_ID = ImmutableMap.of(
          "project", ImmutableMap.of("checkStructureConfig", true, "checkCreateIssues", true, "excludeInactive", true),
          "assignee", ImmutableMap.of("excludeInactive", true, "checkAssignable", true));

  /**
   * When OptionSourceSpec filters are not provided from {@link PlanningTaskOptionSourceSpecs#FILTERS_BY_FIELD_ID}, this mapping by OptionSource is used
   */
  private static final Map<String, Map<String, Object>> FILTERS_BY_OPTION_SOURCE = ImmutableMap.<String, Map<String, Object>>builder()
          .put("PROJECTS", ImmutableMap.of("checkStructureConfig", true, "excludeInactive", true))
          .put("VERSIONS", ImmutableMap.of("excludeInactive", true))
          .put("COMPONENTS", ImmutableMap.of("excludeInactive", true))
          .put("ISSUE_TYPES", ImmutableMap.of("excludeSubtasks", true))
          .put("USERS", ImmutableMap.of("excludeInactive", true))
          .put("SPRINTS", ImmutableMap.of("excludeInactive", true))
          .build();

  public static final OptionSourceSpec PROJECT = new OptionSourceSpec("PROJECTS", null, FILTERS_BY_FIELD_ID.get("project"));

  /**
   * Uses the per-source filters, so issue types exclude subtasks.
   */
  public static final OptionSourceSpec ISSUE_TYPE = new OptionSourceSpec("ISSUE_TYPES", null, FILTERS_BY_OPTION_SOURCE.get("ISSUE_TYPES"));

  @Nullable
  public static OptionSourceSpec getSpec(@NotNull StructureField<?> field, @Nullable Long projectId, @Nullable String issueTypeId) {
    final String optionSourceKey = field.getType().getOptionSourceKey();
    // A field whose type has no option source key gets no spec.
    if (optionSourceKey == null) return null;

    Map<String, Object> filters;

    // Field options are filtered by this field's own id and, when one is given, by the issue type.
    // For that reason the map is built on each call rather than taken from a constant.
    if ("FIELD_OPTIONS".equals(optionSourceKey)) {
      Map<String, Object> tmpFilters = new HashMap<>(3);
      tmpFilters.put("customField", field.getId());
      tmpFilters.put("excludeInactive", true);
      if (issueTypeId != null) {
        tmpFilters.put("issueTypeId", issueTypeId);
      }
      filters = Collections.unmodifiableMap(tmpFilters);
    } else {
      filters = FILTERS_BY_FIELD_ID.get(field.getId());

      if (filters == null) {
        filters = FILTERS_BY_OPTION_SOURCE.get(optionSourceKey);
      }

      if (filters == null) {
        filters = Collections.emptyMap();
      }
    }

    // The "assignee" field keeps the project id even when its source key is not in
    // PROJECT_DEPENDANT. For example, a field with id "assignee" gets the assignee filters by id
    // plus the given projectId, while another field whose key is outside that set gets a null
    // project id.
    boolean requiresProjectId = OptionSourceService.PROJECT_DEPENDANT.contains(optionSourceKey) || "assignee".equals(field.getId());
    return new OptionSourceSpec(optionSourceKey, requiresProjectId ? projectId : null, filters);
  }
}
