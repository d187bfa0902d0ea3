/*
 * Backs the scheduling page of the Gantt wizard. It exposes the chosen duration source (TT or SP),
 * the story-point ratio, the manual-scheduling flag and the start and finish date fields, and it
 * lists date and datetime fields to choose from. Getters read the parameters stored at
 * construction, while validateStep reads the step's slice of the full parameter map passed in.
 * Validation requires a positive ratio when SP is chosen and, with manual scheduling on, at least
 * one date field and distinct start and finish fields. Back leads to dependencies, forward to
 * resources.
 */
package com.almworks.structure.gantt.template;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.gantt.config.GanttConfigDefaults;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class SchedulingStep extends AbstractGanttTemplateStep {
  private static final boolean DEFAULT_USE_SCHEDULING = false;
  private static final String USE_MANUAL_SCHEDULING = "manual";
  private static final String DURATION = "duration";
  private static final String START_DATE = "start-date";
  private static final String FINISH_DATE = "finish-date";
  private static final String RATIO = "ratio";
  /**
   * Shown in the ratio input when nothing has been entered; getRatio does not fall back to it and
   * returns null instead.
   */
  private static final String DEFAULT_RATIO = "1";
  private static final Collection<String> FIELD_TYPES = Arrays.asList("date", "datetime");

  enum Duration {
    TT,
    SP
  };
  private final FieldManager myFieldManager;
  private final StructurePluginHelper myHelper;
  private final DoubleConverter myDoubleConverter;

  SchedulingStep(Map<String, Object> params, FieldManager fieldManager, DoubleConverter doubleConverter, StructurePluginHelper pluginHelper) {
    super(NewGanttTemplate.Step.SCHEDULING, params);
    myFieldManager = fieldManager;
    myHelper = pluginHelper;
    myDoubleConverter = doubleConverter;
  }

  public String getRatioString() {
    return StructureUtil.nnv(StructureUtil.getSingleParameter(getParams(), RATIO), DEFAULT_RATIO);
  }

  public Double getRatio() {
    return getRatio(getParams());
  }

  /**
   * Blank input and text the converter rejects both give null, so callers cannot tell them apart;
   * for example "2.5" gives 2.5, while "  " and "abc" both give null.
   */
  private Double getRatio(Map<String, Object> params) {
    String s = StructureUtil.nn(StructureUtil.getSingleParameter(params, RATIO));
    if (s.trim().length() == 0)
      return null;
    else {
      try {
        return myDoubleConverter.getDouble(s);
      } catch (FieldValidationException ignored) { }
    }
    return null;
  }

  public boolean isManualScheduling() {
    return getCheckboxValue(getParams(), USE_MANUAL_SCHEDULING, DEFAULT_USE_SCHEDULING);
  }

  /**
   * True only when a story points field can be guessed and that field is not hidden for the
   * current user.
   */
  public boolean isStoryPointsAvailable() {
    return GanttConfigDefaults.guessStoryPointsField(myHelper.getCustomFieldManager())
      .filter(field -> !myFieldManager.isFieldHidden(StructureAuth.getUser(), field))
      .isPresent();
  }

  public String getStartField() {
    return StructureUtil.nn(StructureUtil.getSingleParameter(getParams(), START_DATE));
  }

  public String getFinishField() {
    return StructureUtil.nn(StructureUtil.getSingleParameter(getParams(), FINISH_DATE));
  }

  public String getDurationName() {
    return getDuration(getParams()).name();
  }

  public Duration getDurationValue() {
    return getDuration(getParams());
  }

  /**
   * A missing duration defaults to TT; any value that is not exactly an enum name makes valueOf
   * throw IllegalArgumentException.
   */
  public Duration getDuration(Map<String, Object> params) {
    return Duration.valueOf(StructureUtil.nnv(StructureUtil.getSingleParameter(params, DURATION), Duration.TT.name()));
  }

  /**
   * Pairs each enum name, used as the option value, with its localized label, in declaration
   * order.
   */
  public Collection<Pair<String, String>> getDurationOptions(NewStructureTemplateContext context) {
    return Stream.of(Duration.values())
      .map(d -> Pair.of(d.name(), context.getText("s.gantt.new.scheduling.duration.+" + d.name().toLowerCase(Locale.ROOT))))
      .collect(Collectors.toList());
  }

  public Collection<NavigableField> getAvailableFields() throws FieldException {
    return filterFieldsByType(myFieldManager, FIELD_TYPES);
  }

  @NotNull
  @Override
  public String getTitleI18nKey() {
    return "s.gantt.new.scheduling.name";
  }


  @Override
  public void validateStep(@NotNull Map<String, Object> allParams, @NotNull NewStructureTemplateContext context) {
    Map<String, Object> params = getStepParams(NewGanttTemplate.Step.SCHEDULING, allParams);

    Duration duration = getDuration(params);
    if(duration == Duration.SP) {
      // A null ratio covers both blank and unparseable input, and a parsed value must also be
      // above zero; for example "0" parses to 0.0 and still fails the check.
      Double ratio = getRatio(params);
      if(ratio == null || ratio <= 0) {
        context.addError(RATIO, context.getText("s.gantt.new.scheduling.error.ratio"));
      }
    }

    if(getCheckboxValue(params, USE_MANUAL_SCHEDULING, DEFAULT_USE_SCHEDULING)) {
      String startId = StructureUtil.nn(StructureUtil.getSingleParameter(params, START_DATE));
      String finishId = StructureUtil.nn(StructureUtil.getSingleParameter(params, FINISH_DATE));
      // One date field is enough; both this error and the same-field error are attached to the
      // finish-date input.
      if(startId.isEmpty() && finishId.isEmpty())
        context.addError(FINISH_DATE, context.getText("s.gantt.new.scheduling.error.empty.fields"));
      // The non-empty start guard keeps two empty fields from also being reported as the same
      // field.
      if(!startId.isEmpty() && startId.equals(finishId))
        context.addError(FINISH_DATE, context.getText("s.gantt.new.scheduling.error.same.fields"));
    }
  }

  @NotNull
  @Override
  public String getNextStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateStep.Direction direction, @NotNull NewStructureTemplateContext context) {
    return direction.isBack() ? NewGanttTemplate.Step.DEPENDENCIES.toStepName() : NewGanttTemplate.Step.RESOURCES.toStepName();
  }
}
