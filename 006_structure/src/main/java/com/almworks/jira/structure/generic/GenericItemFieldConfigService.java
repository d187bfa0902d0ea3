/*
 * Chooses the field rules for a generic item by its type string and applies validated field
 * updates to an item builder. Planning-task items get a PlanningTaskConfig keyed by project, issue
 * type and user, which asks JiraFieldVisibilityService about each field. Every other type gets a
 * SimpleFieldConfig that allows only a fixed set of field ids. Updates are checked against the
 * chosen config, and the valid values are gathered by field id and written to the builder in one
 * call. Failures go to a caller-supplied error handler and are not thrown.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.almworks.jira.structure.optionsource.PlanningTaskOptionSourceSpecs;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericItemFieldConfigService {
  /**
   * Field ids that non-planning-task items may see and edit through SimpleFieldConfig; none of
   * them is ever required, since that config returns false for every field.
   */
  private static final Set<String> MEMO_VISIBLE_FIELDS = ImmutableSet.of(
    "summary", "description", "assignee", "duedate",
    "timeoriginalestimate", "timeestimate", "timespent"
  );
  private final KnownStructureFields myKnownStructureFields;
  private final ProjectManager myProjectManager;
  private final ConstantsManager myConstantsManager;
  private final StructureFieldManager myStructureFieldManager;
  private final JiraFieldVisibilityService myJiraFieldVisibilityService;

  public GenericItemFieldConfigService(KnownStructureFields knownStructureFields, ProjectManager projectManager,
    ConstantsManager constantsManager, StructureFieldManager structureFieldManager,
    JiraFieldVisibilityService jiraFieldVisibilityService)
  {
    myKnownStructureFields = knownStructureFields;
    myProjectManager = projectManager;
    myConstantsManager = constantsManager;
    myStructureFieldManager = structureFieldManager;
    myJiraFieldVisibilityService = jiraFieldVisibilityService;
  }

  /**
   * Adds all required fields and fields being updated, sets default null values for all required fields that were not modified.
   * Validates all fields and sets the new values to GenericItem.Builder
   */
  public void validateAndUpdateIncludingRequired(@NotNull StructureFieldConfig config, @NotNull GenericItem.Builder builder,
    @NotNull Collection<StructureFieldUpdate<?>> updates, @NotNull BiConsumer<StructureField<?>, I18nText> errorHandler)
  {
    //add null updates for missing required fields
    validateAndUpdate(config, builder, injectRequiredFields(config, updates, builder), errorHandler);
  }

  /**
   * Validates fields with the config for the item type and sets the new values to GenericItem.Builder.
   */
  public void validateAndUpdate(@NotNull String itemType, @NotNull GenericItem.Builder builder,
    @NotNull Collection<StructureFieldUpdate<?>> updates, @NotNull BiConsumer<StructureField<?>, I18nText> errorHandler)
  {
    // The item is built only to read its current project and issue type. The config is fixed
    // before any update is applied, so an update that changes the project is still checked against
    // the old project's rules.
    GenericItem genericItem = builder.build();
    StructureFieldConfig config = getConfig(itemType, genericItem);
    validateAndUpdate(config, builder, updates, errorHandler);
  }

  @NotNull
  private Collection<StructureFieldUpdate<?>> injectRequiredFields(@NotNull StructureFieldConfig config,
    @NotNull Collection<StructureFieldUpdate<?>> updates, @NotNull GenericItem.Builder builder)
  {
    // Fields the caller already updates are collected here so that no second, null update is added
    // for them.
    Set<StructureField<?>> updatingFields = updates.stream().map(StructureFieldUpdate::getField).collect(Collectors.toSet());
    // Fields already stored on the item also count as present, so a required field that is saved
    // but not being edited gets no null update.
    Map<String, Object> existingFields =
      GenericItemFieldsUtil.extractFieldsMap(builder.build().getParameters());
    //add null updates for missing required fields
    return Stream.concat(updates.stream(), myStructureFieldManager.getStructureFields().stream()
      .filter(field -> !field.getId().equals("summary"))
      .filter(config::isFieldRequired)
      .filter(field -> !updatingFields.contains(field) && !existingFields.containsKey(field.getId()))
      .map(f -> new StructureFieldUpdate<>(f, null))).collect(Collectors.toList());
  }

  public void validateAndUpdate(@NotNull StructureFieldConfig config, @NotNull GenericItem.Builder builder,
    @NotNull Collection<StructureFieldUpdate<?>> updates, @NotNull BiConsumer<StructureField<?>, I18nText> errorHandler)
  {
    // Keyed by field id, so if two updates target the same field, the later one replaces the
    // earlier. Failed updates are never put here.
    Map<String, Object> validationUpdates = new HashMap<>();
    updates.forEach(update -> {
      Response<String> response = update.validate(config);
      StructureField<?> field = update.getField();
      if (response.isError()) {
        errorHandler.accept(field, response.getError());
      } else {
        validationUpdates.put(field.getId(), response.getValue());
      }
    });
    // The valid values are written even when other updates failed, so callers learn about partial
    // success only through the error handler.
    GenericItemFieldsUtil.updateGenericItem(builder, validationUpdates);
  }

  public boolean isVisible(@NotNull String itemType, @NotNull GenericItem memo, @Nullable ApplicationUser user) {
    // Planning-task visibility depends on the project stored on the item, read without validation.
    // Every other type is visible to any user, including a null one.
    if ("com.almworks.jira.structure:type-planning-task".equals(itemType)) {
      Project project = GenericItemFieldsUtil.getFieldValueWithoutValidation(
        memo, myKnownStructureFields.getProjectField());
      return myJiraFieldVisibilityService.isProjectVisible(project, user);
    } else {
      return true;
    }
  }

  /**
   * Returns the proper config for the item depending on it's type.
   */
  @NotNull public StructureFieldConfig getConfig(@NotNull String itemType, @NotNull GenericItem genericItem) {
    if ("com.almworks.jira.structure:type-planning-task".equals(itemType)) {
      // The user comes from StructureAuth, so the result depends on the auth context of the
      // calling thread.
      return getPlanningTaskConfig(genericItem, StructureAuth.getUser());
    } else {
      return new SimpleFieldConfig(f -> MEMO_VISIBLE_FIELDS.contains(f.getId()));
    }
  }

  /**
   * Returns config by projectKey and issueTypeName.
   * Checks if projectKey and issueTypeName are existing.
   */
  @NotNull public Response<StructureFieldConfig> getItemConfigForMigration(@NotNull String itemType,
    String projectKey, String issueTypeName)
  {
    if ("com.almworks.jira.structure:type-planning-task".equals(itemType)) {
      // A null key skips the lookup and is treated like an unknown project, but it reports the
      // project-required error instead of project-not-found.
      final Project project = Optional.ofNullable(projectKey)
        .map(myProjectManager::getProjectObjByKey)
        .orElse(null);
      if (project == null) {
        return Response.error(projectKey != null
          ? new I18nText("s.ext.type.memo.error.project-not-found", projectKey)
          : new I18nText("s.ext.type.memo.error.project-required"));
      }
      // Scans every issue type and takes the first exact, case-sensitive name match; the issue
      // type is not scoped to the project.
      IssueType issueType = myConstantsManager.getAllIssueTypeObjects().stream()
        .filter(i -> StringUtils.equals(issueTypeName, i.getName())).findFirst().orElse(null);
      if (issueType == null) {
        return Response.error(issueTypeName != null
          ? new I18nText("s.ext.type.memo.error.issue-type-not-found", issueTypeName)
          : new I18nText("s.ext.type.memo.error.issue-type-required"));
      }
      // On success every field is allowed. The project and issue type are only checked for
      // existence and are not kept in the returned config.
      return Response.value(new SimpleFieldConfig(f -> true));
    }
    return Response.value(new SimpleFieldConfig(e -> true));

  }

  @NotNull public StructureFieldConfig getPlanningTaskConfig(@Nullable Project project, @Nullable IssueType issueType) {
    // Unlike getConfig, the caller passes the project and issue type directly; only the user is
    // taken from StructureAuth.
    return new PlanningTaskConfig(project, issueType, StructureAuth.getUser());
  }

  @NotNull public StructureFieldConfig getMemoConfig() {
    return new SimpleFieldConfig(f -> MEMO_VISIBLE_FIELDS.contains(f.getId()));
  }

  /**
   * Builds the planning task config from the item's project and issue type.
   *
   * @see JiraFieldVisibilityService#isFieldVisible(JiraFieldVisibilityKey, StructureField)
   */
  private PlanningTaskConfig getPlanningTaskConfig(@NotNull GenericItem genericItem, @Nullable ApplicationUser user) {
    // Both values are read without validation and may be null; PlanningTaskConfig accepts nulls
    // for them.
    Project project = GenericItemFieldsUtil.getFieldValueWithoutValidation(
      genericItem, myKnownStructureFields.getProjectField());
    IssueType issueType = GenericItemFieldsUtil.getFieldValueWithoutValidation(
      genericItem, myKnownStructureFields.getIssueTypeField());
    return new PlanningTaskConfig(project, issueType, user);
  }

  private class PlanningTaskConfig implements StructureFieldConfig {
    /**
     * Holds the project, issue type and user together; each check below passes this key to the
     * visibility service.
     */
    private final JiraFieldVisibilityKey myCompositeKey;

    private PlanningTaskConfig(Project project, IssueType issueType, ApplicationUser user) {
      this.myCompositeKey = JiraFieldVisibilityKey.create(project, issueType, user);
    }

    @Override
    public boolean isFieldVisible(@NotNull StructureField<?> field) {
      return myJiraFieldVisibilityService.isFieldVisible(myCompositeKey, field);
    }

    @Override
    public boolean isFieldRequired(@NotNull StructureField<?> field) {
      return myJiraFieldVisibilityService.isFieldRequired(myCompositeKey, field);
    }

    @Override
    public boolean isFieldEditable(@NotNull StructureField<?> field) {
      return myJiraFieldVisibilityService.isFieldEditable(myCompositeKey, field);
    }

    @Override
    public OptionSourceSpec getOptionSourceSpec(@NotNull StructureField<?> field) {
      // A null spec means the field has no option source here, so it is returned before the
      // project check is made.
      OptionSourceSpec spec = PlanningTaskOptionSourceSpecs.getSpec(field, myCompositeKey.getProjectId(), myCompositeKey.getIssueTypeId());
      if (spec == null) {
        return null;
      }
      // check project is visible
      if (!myJiraFieldVisibilityService.isProjectVisibleCached(myCompositeKey)) {
        return OptionSourceSpec.EMPTY;
      }
      return spec;
    }
  }

  /**
   * One predicate drives both visibility and editability, so a visible field is always editable
   * and a hidden one never is.
   */
  public static class SimpleFieldConfig implements StructureFieldConfig {
    private final Predicate<StructureField<?>> myFieldVisibility;

    public SimpleFieldConfig(Predicate<StructureField<?>> fieldVisibility) {
      myFieldVisibility = fieldVisibility;
    }

    @Override
    public boolean isFieldVisible(@NotNull StructureField<?> field) {
      return myFieldVisibility.test(field);
    }

    @Override
    public boolean isFieldRequired(@NotNull StructureField<?> field) {
      return false;
    }

    @Override
    public boolean isFieldEditable(@NotNull StructureField<?> field) {
      return myFieldVisibility.test(field);
    }

    @Override
    public OptionSourceSpec getOptionSourceSpec(@NotNull StructureField<?> field) {
      // Fields whose type has no option source key get no spec.
      String optionSourceKey = field.getType().getOptionSourceKey();
      if (optionSourceKey == null) {
        return null;
      }
      Map<String, Object> params = Collections.emptyMap();
      // Only FIELD_OPTIONS sources receive the field's id as the customField parameter; every
      // other key gets empty parameters.
      if ("FIELD_OPTIONS".equals(optionSourceKey)) {
        params = ImmutableMap.of("customField", field.getId());
      }
      return new OptionSourceSpec(optionSourceKey, null, params);
    }
  }
}
