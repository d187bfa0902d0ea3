package com.almworks.structure.gantt.rest.data;

import com.almworks.structure.gantt.calendar.WorkCalendarBean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * A work calendar as the configuration dialog lists it: its id, name and description.
 */
@XmlRootElement
public class RestWorkCalendarMeta {
  @XmlElement
  public Long id;
  @XmlElement
  public String name;
  @XmlElement
  public String description;

  @NotNull
  public static RestWorkCalendarMeta fromBean(@NotNull WorkCalendarBean bean) {
    // Only the id, name and description are copied. The calendar's other data is not sent to the
    // dialog.
    RestWorkCalendarMeta result = new RestWorkCalendarMeta();
    result.id = bean.getId();
    result.name = bean.getName();
    result.description = bean.getDescription();
    return result;
  }
}
