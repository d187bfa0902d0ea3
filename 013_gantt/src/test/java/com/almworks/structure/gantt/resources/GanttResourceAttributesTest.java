package com.almworks.structure.gantt.resources;

import com.almworks.structure.gantt.ServedGantt;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * A resource's settings read over HTTP (rest.GanttResourceAttributesResource, /resource/attributes) for a gantt
 * of a structure: a user resource with no stored settings answers its name and user, none of the settings; set in the
 * chart, the settings are answered and the resource list (/resource/) names the user; a request without a structure is
 * refused.
 */
class GanttResourceAttributesTest {
  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    launcher = ServedGantt.startLicensed(home, "../002_almworks/src/test/resources/seed.json");
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  @Test
  void resourceSettingsRead() throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    // its gantt on the default configuration (1, made at the add-on's start)
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt",
      "{\"structureId\":" + structure + ",\"configId\":1,\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    long gantt = Long.parseLong(find("\"id\":(\\d+)", created.body()));

    String alice = "{\"structureId\":" + structure + ",\"ganttId\":" + gantt + ",\"resourceItemId\":\"com.almworks.jira.structure:type-user//alice\"}";
    HttpResponse<String> settings = call("POST", "/rest/structure-gantt/1.0/resource/attributes", alice);
    assertEquals(200, settings.statusCode(), settings.body());
    assertTrue(settings.body().contains("\"name\":\"alice\""), settings.body());
    // No calendar is stored yet; both a null and an absent calendarId are accepted.
    assertTrue(settings.body().contains("\"calendarId\":null") || !settings.body().contains("\"calendarId\""), settings.body());

    // her capacity, zone and calendar set in the chart: the settings answer them; the resource list names her
    String user = "\"resourceItemId\":\"com.almworks.jira.structure:type-user//alice\"";
    // One actions request carries all three changes for the same resource.
    assertEquals(200, call("POST", "/rest/structure-gantt/1.0/chart/" + gantt + "/actions", "{\"zoneId\":\"UTC\",\"changes\":["
      + "{\"type\":\"resourceCapacity\"," + user + ",\"capacity\":2},{\"type\":\"resourceTimezone\"," + user + ",\"timezone\":\"Europe/Berlin\"},"
      + "{\"type\":\"resourceCalendar\"," + user + ",\"calendarId\":1}]}").statusCode());
    String set = call("POST", "/rest/structure-gantt/1.0/resource/attributes", alice).body();
    // Capacity 2 is answered as the availability's defaultCapacity. The match relies on
    // availability directly following calendarId in the JSON.
    assertTrue(set.contains("\"timezone\":\"Europe/Berlin\"") && set.contains("\"calendarId\":1,\"availability\":{\"defaultCapacity\":2,"), set);
    String list = call("POST", "/rest/structure-gantt/1.0/resource/", "{\"structureId\":" + structure + ",\"resourceItemIds\":[\"com.almworks.jira.structure:type-user//alice\"]}").body();
    // The list's first entry is the user, with resourceItemId before name.
    assertTrue(list.startsWith("[{" + user + ",\"name\":\"alice\""), list);

    // Structure id 0 counts as no structure and answers 400.
    HttpResponse<String> noStructure = call("POST", "/rest/structure-gantt/1.0/resource/attributes", alice.replace("\"structureId\":" + structure, "\"structureId\":0"));
    assertEquals(400, noStructure.statusCode(), noStructure.body());
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
