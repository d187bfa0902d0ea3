/*
 * Final wizard step, where the user picks a work calendar. It reads the choice from the
 * `work-calendar` parameter and rejects a zero id. It lists the existing calendars to choose from
 * and leads back to the resources step or to the end of the wizard.
 */
package com.almworks.structure.gantt.template;

import com.almworks.jira.structure.api.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.gantt.calendar.WorkCalendarBean;
import com.almworks.structure.gantt.calendar.WorkCalendarManager;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class OptionsStep extends AbstractGanttTemplateStep {
  private static final String WORK_CALENDAR = "work-calendar";
  private final WorkCalendarManager myWorkCalendarManager;

  OptionsStep(Map<String, Object> params, WorkCalendarManager workCalendarManager) {
    super(NewGanttTemplate.Step.OPTIONS, params);
    myWorkCalendarManager = workCalendarManager;
  }

  public Collection<WorkCalendarBean> getAvailableCalendars(){
    return myWorkCalendarManager.getAllBeans();
  }

  /**
   * Read by `configureWorkCalendar` only when calendars exist but none is marked standard.
   */
  public Long getCalendarId(){
    return StructureUtil.nnl(StructureUtil.getSingleParameterLong(getParams(), WORK_CALENDAR));
  }

  @NotNull @Override public String getTitleI18nKey() {
    return "s.gantt.new.options.name";
  }

  @Override public void validateStep(@NotNull Map<String, Object> allParams, @NotNull NewStructureTemplateContext context) {
    // Reads only this step's own parameters from the full map, so parameters with the same name
    // from other steps are not involved.
    Map<String, Object> params = getStepParams(NewGanttTemplate.Step.OPTIONS, allParams);
    long calendarId = StructureUtil.nnl(StructureUtil.getSingleParameterLong(params, WORK_CALENDAR));
    // A zero id means no usable calendar was selected, so an error is attached to the
    // `work-calendar` field.
    if(calendarId == 0) {
      context.addError(WORK_CALENDAR, context.getText("s.gantt.new.options.calendar.error"));
    }
  }

  @NotNull @Override
  public String getNextStep(@NotNull Map<String, Object> params, @NotNull NewStructureTemplateStep.Direction direction,
    @NotNull NewStructureTemplateContext context)
  {
    // The last step: going back returns to resources, and any other direction finishes the wizard.
    return direction == NewStructureTemplateStep.Direction.BACK ? NewGanttTemplate.Step.RESOURCES.toStepName() : "__end";
  }
}
