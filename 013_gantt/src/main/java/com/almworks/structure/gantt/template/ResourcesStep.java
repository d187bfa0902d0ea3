/*
 * Backs the resources page of the new Gantt structure wizard. It reads from the step's parameters
 * whether resources are enabled and which field holds them, and it offers fields of user, option
 * or string type as choices. Validation runs on the step's slice of the full parameter map.
 * Navigation goes back to scheduling, or forward to whatever the supplied next step names.
 */
package com.almworks.structure.gantt.template;

import com.almworks.jira.structure.api.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResourcesStep extends AbstractGanttTemplateStep {
  public static final String USER_FIELD_TYPE = "user";
  /**
   * Types passed to filterFieldsByType when listing the candidate resource fields.
   */
  private static final Collection<String> FIELD_TYPES = Arrays.asList(USER_FIELD_TYPE, "option", "string");

  private static final boolean DEFAULT_USE_RESOURCES = false;

  private static final String USE_RESOURCES = "use-resources";
  private static final String RESOURCE_FIELD = "resources-field";

  private final FieldManager myFieldManager;
  /**
   * Names the step after this one and may be null, in which case getNextStep ends the wizard with
   * "__end".
   */
  private final Supplier<String> myNextStepSupplier;

  ResourcesStep(Map<String, Object> params, FieldManager fieldManager, Supplier<String> nextStepSupplier) {
    super(NewGanttTemplate.Step.RESOURCES, params);
    myFieldManager = fieldManager;
    myNextStepSupplier = nextStepSupplier;
  }

  public boolean isUseResources() {
    return getCheckboxValue(getParams(), USE_RESOURCES, DEFAULT_USE_RESOURCES);
  }

  @Nullable
  public String getResourcesField() {
    return StructureUtil.getSingleParameter(getParams(), RESOURCE_FIELD);
  }

  public Collection<NavigableField> getAvailableResourceFields() throws FieldException {
    return filterFieldsByType(myFieldManager, FIELD_TYPES);
  }

  @NotNull
  @Override
  public String getTitleI18nKey() {
    return "s.gantt.new.resources.name";
  }

  @Override
  public void validateStep(@NotNull Map<String, Object> allParams, @NotNull NewStructureTemplateContext context) {
    Map<String, Object> params = getStepParams(NewGanttTemplate.Step.RESOURCES, allParams);
    // A resource field is required only when the resources checkbox is on; with it off, the field
    // value is not checked at all.
    if(getCheckboxValue(params, USE_RESOURCES, DEFAULT_USE_RESOURCES)) {
      String fieldId = StructureUtil.nn(StructureUtil.getSingleParameter(params, RESOURCE_FIELD));
      if(fieldId.isEmpty()) {
        context.addError(RESOURCE_FIELD, context.getText("s.gantt.new.resources.error.field"));
      }
    }
  }

  @NotNull
  @Override
  public String getNextStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateStep.Direction direction, @NotNull NewStructureTemplateContext context) {
    // Back always returns to scheduling, while forward calls the supplier on each move instead of
    // caching its answer.
    return direction.isBack() ? NewGanttTemplate.Step.SCHEDULING.toStepName() : myNextStepSupplier == null ? "__end" : myNextStepSupplier.get();
  }
}
