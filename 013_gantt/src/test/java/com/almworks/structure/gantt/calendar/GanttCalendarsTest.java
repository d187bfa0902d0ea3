package com.almworks.structure.gantt.calendar;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.licence;

/**
 * The add-on's work calendars offered to the main plug-in: listed with its own calendars, and the time an issue
 * spent in a status measured by a work calendar (DES-1 was Open from Thursday 2026-01-01 to Saturday 2026-01-03).
 */
class GanttCalendarsTest {
  private static final ObjectMapper JSON = new ObjectMapper();

  @TempDir
  Path home;

  private Launcher launcher;

  @Test
  void workCalendarsMeasureTimeInStatus() throws Exception {
    // The JVM's default zone is replaced by UTC for the whole run and restored in the finally
    // block, so the expected hours do not depend on the machine's zone.
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(licence());
    Launcher.Config config = new Launcher.Config();
    // Port 0 lets the launcher pick a free port, and every call reads it back from
    // launcher.port().
    config.port = 0;
    config.home = home;
    config.seed = Paths.get("../002_almworks/src/test/resources/host-seed.json");
    config.services.register(PluginLicenseManager.class, licences);
    // Both plug-ins load from their build output, relative to the add-on's module directory, so
    // both must be compiled first.
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    // The launcher is stopped and the zone restored even when an assertion fails.
    try {
      LoadedPlugin structure = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = structure.component(StructureLifecycle.class);
      // This waits at most 200 × 50 ms = 10 s and does not fail on its own; if the plug-in is
      // still not running, later calls fail instead.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) Thread.sleep(50);
      structure.component(StructureLicenseManagerImpl.class).clearCaches();

      AOWorkCalendarManager calendars = launcher.plugins().getPlugin("com.almworks.structure.gantt").component(AOWorkCalendarManager.class);
      // the standard calendar, made at the add-on's start
      for (int i = 0; i < 200 && !calendars.getStandardCalendarId().isPresent(); i++) Thread.sleep(50);
      // If no standard calendar appeared within 10 s, get() throws and the test fails here.
      long standard = calendars.getStandardCalendarId().get();
      // the standard week, with Friday 2026-01-02 off
      long holidays = calendars.createCalendar("Holidays", null, "{\"exceptions\":[{\"date\":20260102,\"timeRanges\":[]}]}", standard);
      // a root calendar without working time is refused
      assertThrows(InvalidCalendarException.class, () -> calendars.createCalendar("Idle", null, "{\"weekDays\":[]}", 0));

      JsonNode list = json(call("GET", "/calendar/list", null)).get("calendars");
      String provider = "com.almworks.structure.gantt:gantt-calendar-provider/";
      // The main plug-in's simple calendar comes first. The add-on's calendars close the list in
      // creation order: standard, then Holidays.
      assertEquals("com.almworks.jira.structure:calendar-provider-simple/0", list.get(0).get("id").asText(), list.toString());
      assertEquals(provider + standard, list.get(list.size() - 2).get("id").asText(), list.toString());
      assertEquals("Holidays", list.get(list.size() - 1).get("name").asText());

      String location = call("POST", "/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
      String forestSpec = "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";
      String s = "/forest/latest?s=" + URLEncoder.encode(forestSpec, StandardCharsets.UTF_8);
      // The version node is concatenated as raw JSON, so it stays an object in the request.
      String add = "{\"spec\":" + forestSpec + ",\"version\":" + json(call("GET", s, null)).get("version")
        + ",\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10100\",\"under\":0,\"after\":0,\"before\":0}]}";
      assertEquals(200, call("POST", "/forest/update", add).statusCode());
      // The first colon-separated field of the formula is the row id of the issue just added.
      String row = json(call("GET", s, null)).get("formula").asText().split(":")[0];

      String window = "{\"forestSpec\":" + forestSpec + ",\"rows\":[" + row + "],\"attributes\":["
        + timeInOpen(provider + standard) + "," + timeInOpen(provider + holidays) + "," + timeInOpen(provider + 999) + "]}";
      // The values are asked for in the same response, so no second request is needed.
      HttpResponse<String> created = call("POST", "/attribute/subscription?valuesUpdate=true&valuesTimeout=5000", window);
      assertEquals(200, created.statusCode(), created.body());
      JsonNode columns = json(created).at("/valuesUpdate/data");
      assertEquals(3, columns.size(), created.body());
      for (JsonNode data : columns) {
        String calendar = data.at("/attribute/params/calendar").asText();
        // get returns null when the row has no value, which is what the unknown calendar must
        // give.
        JsonNode value = data.get("values").get(row);
        // Thursday and Friday, 8 hours each; Thursday alone; an unknown calendar: no value
        String expected = calendar.endsWith("/" + standard) ? "57600000" : calendar.endsWith("/" + holidays) ? "28800000" : null;
        assertEquals(expected, value == null ? null : value.asText(), data.toString());
      }
    } finally {
      launcher.stop();
      TimeZone.setDefault(zone);
    }
  }

  private static String timeInOpen(String calendar) {
    return "{\"id\":\"timeinstatus\",\"format\":\"duration\",\"params\":{\"statuses\":[\"status:1\"],\"calendar\":\"" + calendar + "\"}}";
  }

  private static JsonNode json(HttpResponse<String> response) throws Exception {
    return JSON.readTree(response.body());
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    // Every path is under the main plug-in's REST root, with basic authentication as admin.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
