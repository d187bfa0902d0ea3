package com.almworks.structure.gantt.sandbox;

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

/** Sandboxes of a gantt over HTTP, both plug-ins started and licensed: create, list, rename, merge, delete. */
class SandboxResourceTest {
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
  void sandboxCreatedListedRenamedMergedDeleted() throws Exception {
    long gantt = ganttOfTwoIssues();
    String base = "/rest/structure-gantt/1.0/sandbox";

    // The name is sent with surrounding spaces; the list below expects "What if", so create trims
    // it.
    HttpResponse<String> created = call("POST", base, "{\"ganttId\":" + gantt + ",\"name\":\" What if \",\"description\":\"later\"}");
    assertEquals(200, created.statusCode(), created.body());
    // The create answer's body is the bare sandbox id.
    long sandbox = Long.parseLong(created.body().trim());

    String list = call("GET", base + "/" + gantt + "/list", null).body();
    // Each sandbox is listed as an array starting with id, gantt id, name and description.
    assertTrue(list.startsWith("[[" + sandbox + "," + gantt + ",\"What if\",\"later\","), list);

    HttpResponse<String> renamed = call("PUT", base + "/" + sandbox, "{\"name\":\"Plan B\",\"description\":\"sooner\"}");
    assertEquals(200, renamed.statusCode(), renamed.body());
    assertTrue(call("GET", base + "/" + sandbox, null).body().contains("\"Plan B\",\"sooner\""));

    assertEquals(200, call("POST", base + "/" + sandbox + "/merge", null).statusCode());

    // a sandbox that does not exist
    HttpResponse<String> unknown = call("GET", base + "/999", null);
    assertEquals(404, unknown.statusCode(), unknown.body());

    assertEquals(200, call("DELETE", base + "/" + sandbox, null).statusCode());
    // After the delete the gantt lists no sandbox at all.
    assertEquals("[]", call("GET", base + "/" + gantt + "/list", null).body());
  }

  /** A structure holding two of the seed's issues, and its main gantt. */
  private long ganttOfTwoIssues() throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    // One update per issue: each update changes the forest version, so it is read again before the
    // next one.
    for (String issue : new String[]{"10100", "10101"}) {
      String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + java.net.URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      String action = "{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}";
      assertEquals(200, call("POST", "/rest/structure/2.0/forest/update",
        "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}").statusCode());
    }
    // No configId here, unlike the other tests.
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt",
      "{\"structureId\":" + structure + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    return Long.parseLong(find("\"id\":(\\d+)", created.body()));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
