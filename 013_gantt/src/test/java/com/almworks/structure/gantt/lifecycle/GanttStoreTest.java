package com.almworks.structure.gantt.lifecycle;

import com.almworks.structure.gantt.ServedGantt;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/** The stored gantts over HTTP, both plug-ins started and licensed: create, read, update, delete. */
class GanttStoreTest {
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
  void ganttCreatedReadUpdatedDeleted() throws Exception {
    // a structure holding two of the seed's issues
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    // Each add re-reads the latest forest so its update quotes the current version; one issue is
    // added per pass.
    for (String issue : new String[]{"10100", "10101"}) {
      String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + java.net.URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      String action = "{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}";
      assertEquals(200, call("POST", "/rest/structure/2.0/forest/update",
        "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}").statusCode());
    }

    String gantt = "{\"structureId\":" + structure + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}";
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt", gantt);
    assertEquals(200, created.statusCode(), created.body());
    // The first "id" in the body is taken as the gantt's id.
    long id = Long.parseLong(find("\"id\":(\\d+)", created.body()));
    assertTrue(created.body().contains("\"startDateId\":20260105"), created.body());

    String main = call("GET", "/rest/structure-gantt/1.0/gantt/main/" + structure, null).body();
    assertEquals(String.valueOf(id), find("\"gantt\":\\{\"id\":(\\d+)", main), main);

    HttpResponse<String> updated = call("PUT", "/rest/structure-gantt/1.0/gantt/" + id,
      gantt.replace("{", "{\"id\":" + id + ",").replace("20260105", "20260202"));
    assertEquals(200, updated.statusCode(), updated.body());
    assertTrue(call("GET", "/rest/structure-gantt/1.0/gantt/main/" + structure, null).body().contains("\"startDateId\":20260202"));

    // a gantt for a structure that does not exist is refused
    assertEquals(403, call("POST", "/rest/structure-gantt/1.0/gantt", gantt.replace("\"structureId\":" + structure, "\"structureId\":999")).statusCode());

    assertEquals(200, call("DELETE", "/rest/structure-gantt/1.0/gantt/" + id, null).statusCode());
    // After deletion, the main gantt read holds no gantt object.
    assertFalse(call("GET", "/rest/structure-gantt/1.0/gantt/main/" + structure, null).body().contains("\"gantt\":{"));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
