/*
 * Attribute specs for resource settings, work calendars and user time zones, each pairing an
 * attribute id with a value format. The first two reuse the formats in ResourceFormats, while the
 * time zone spec builds its own format for ZoneId values.
 */
package com.almworks.structure.gantt.resources;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.structure.gantt.calendar.WorkCalendar;

import java.time.ZoneId;

public interface ResourceSpecs {
  String GANTT_ID_PARAM = "ganttId";

  String RESOURCE_SETTINGS = "resource.settings";
  String CALENDAR = "resource.work_calendar";

  AttributeSpec<ResourceAttributes> RESOURCE_SETTINGS_ATTRIBUTE = new AttributeSpec<>(RESOURCE_SETTINGS, ResourceFormats.RESOURCE_SETTINGS_FORMAT);
  AttributeSpec<WorkCalendar> CALENDAR_ATTRIBUTE = new AttributeSpec<>(CALENDAR, ResourceFormats.CALENDAR_FORMAT);
  AttributeSpec<ZoneId> USER_TIMEZONE_ATTRIBUTE = new AttributeSpec<>("user-timezone", new ValueFormat<>("zoneId", ZoneId.class));
}
