/*
 * Value formats for resource settings and work calendars; each one binds a format id string to the
 * Java class of its values.
 */
package com.almworks.structure.gantt.resources;

import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.structure.gantt.calendar.WorkCalendar;

public interface ResourceFormats {
  String RESOURCE_SETTINGS = "resource.settings";
  String RESOURCE_WORK_CALENDAR = "resource.work_calendar";

  ValueFormat<ResourceAttributes> RESOURCE_SETTINGS_FORMAT = new ValueFormat<>(RESOURCE_SETTINGS, ResourceAttributes.class);
  ValueFormat<WorkCalendar> CALENDAR_FORMAT = new ValueFormat<>(RESOURCE_WORK_CALENDAR, WorkCalendar.class);
}
