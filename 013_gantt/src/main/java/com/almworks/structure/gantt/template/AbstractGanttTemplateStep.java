package com.almworks.structure.gantt.template;

import com.almworks.jira.structure.api.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.rest.RestAwareField;
import com.atlassian.jira.issue.fields.rest.json.JsonType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Base of the Gantt wizard steps: a step reads its own parameters, which the wizard keeps in the
 * map of all parameters under the step's name.
 */
public abstract class AbstractGanttTemplateStep implements NewStructureTemplateStep {
  private final Map<String, Object> myParams;

  protected AbstractGanttTemplateStep(NewGanttTemplate.Step step, Map<String, Object> allParams) {
    // Captured at construction. validateStep reads from the map it is given instead.
    myParams = getStepParams(step, allParams);
  }

  public Map<String, Object> getParams() {
    return myParams;
  }

  @SuppressWarnings("unchecked")
  protected static Map<String, Object> getStepParams(NewGanttTemplate.Step step, Map<String, Object> allParams) {
    Object params = allParams.get(step.toStepName());
    // A missing entry, or one that is not a map, gives an empty map, so every getter falls back to
    // its default. The entry's keys and values are not checked by the cast.
    return params instanceof Map ? (Map<String, Object>) params : Collections.emptyMap();
  }

  /**
   * A checkbox is sent as the box's "false" followed by a hidden "true": two values mean on, one
   * means off, none gives the default.
   */
  public static boolean getCheckboxValue(Map<String, Object> params, String name, boolean defaultValue) {
    List<String> values = StructureUtil.getMultiParameter(params, name);
    // For example, ["false", "true"] is on, ["false"] is off and no values gives the default. Any
    // other count, such as three values, is off.
    return values.isEmpty() ? defaultValue : values.size() == 2;
  }

  /**
   * The navigable fields whose value type (the field's JSON schema type) is one of the given types.
   */
  public static Collection<NavigableField> filterFieldsByType(FieldManager fieldManager, Collection<String> types) throws FieldException {
    return fieldManager.getAllAvailableNavigableFields().stream()
      .filter(field -> field instanceof RestAwareField)
      .filter(field -> {
        JsonType schema = ((RestAwareField) field).getJsonSchema();
        return schema != null && types.contains(schema.getType());
      })
      .collect(Collectors.toList());
  }
}
