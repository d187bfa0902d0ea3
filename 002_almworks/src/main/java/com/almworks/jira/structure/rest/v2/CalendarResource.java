/*
 * Exposes a GET endpoint that returns every calendar offered by the registered calendar providers
 * as one flat JSON list. Providers are first put in order, and each provider's calendars are then
 * expanded in the order it returns them. Each calendar becomes an id/name/description record whose
 * id combines the provider's module key with the calendar's own id.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.calendar.CalendarInfo;
import com.almworks.jira.structure.api.calendar.CalendarProvider;
import com.almworks.jira.structure.extension.calendar.CalendarFullId;
import com.almworks.jira.structure.extension.calendar.SimpleCalendarProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Path("/calendar")
@Produces(MediaType.APPLICATION_JSON)
public class CalendarResource extends AbstractStructurePluginResource {
  private final ExtensionService myExtensionService;

  public CalendarResource(StructurePluginHelper helper, ExtensionService extensionService) {
    super(helper);
    myExtensionService = extensionService;
  }

  @GET
  @Path("/list")
  public RestCalendarList getList() {
    // Boolean keys sort false before true, so SimpleCalendarProvider entries (key false) come
    // first and the rest follow, with ties broken by module key. For example, a non-simple
    // provider "a" and a simple provider "b" are listed as "b", then "a".
    Comparator<Map.Entry<String, CalendarProvider>> comparator = Comparator.<Map.Entry<String, CalendarProvider>, Boolean>
      comparing(e -> !(e.getValue() instanceof SimpleCalendarProvider))
      .thenComparing(Map.Entry::getKey);

    List<RestCalendar> calendars = myExtensionService.getCalendarProviders().entrySet().stream()
      .sorted(comparator)
      .flatMap(entry -> entry.getValue().getCalendarInfos().stream().map(c -> forCalendarInfo(c, entry.getKey())))
      .collect(Collectors.toList());

    RestCalendarList r = new RestCalendarList();
    r.calendars = calendars;
    return r;
  }

  private RestCalendar forCalendarInfo(CalendarInfo calendar, String providerModuleKey) {
    RestCalendar rc = new RestCalendar();
    // The id is the string form of a CalendarFullId built from the provider module key and the
    // calendar id, so equal calendar ids from different providers still yield distinct ids.
    rc.id = new CalendarFullId(providerModuleKey, calendar.getId()).toString();
    rc.name = calendar.getName();
    rc.description = calendar.getDescription();
    return rc;
  }

  @XmlRootElement
  private static class RestCalendarList {
    @XmlElement
    List<RestCalendar> calendars;
  }

  @XmlRootElement
  private static class RestCalendar {
    @XmlElement
    String id;
    @XmlElement
    String name;
    @XmlElement
    String description;
  }
}
