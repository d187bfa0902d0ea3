package com.almworks.structure.gantt.baseline;

import com.almworks.structure.gantt.ServedGantt;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/** Baselines and a sandbox's history of a gantt over HTTP, both plug-ins started and licensed. */
class BaselineResourceTest {
  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    launcher = ServedGantt.startLicensed(home, "src/test/resources/gantt-chart-seed.json");
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  /** A baseline of the gantt created, listed, renamed, its bars read, deleted; an unknown baseline refused. */
  @Test
  void baselineCreatedListedRenamedReadDeleted() throws Exception {
    // Each test runs on a fresh temporary home, so the structure, gantt and later the unknown ids
    // 999 start from the seed alone.
    long gantt = ganttOf(structureOf("DES-1", "DES-2"));
    String base = "/rest/structure-gantt/1.0/baseline";
    HttpResponse<String> created = call("POST", base, "{\"type\":\"snapshot\",\"ganttId\":" + gantt + ",\"name\":\"Before\"}");
    assertEquals(200, created.statusCode(), created.body());
    // The create call answers with the bare baseline id as its whole body.
    long baseline = Long.parseLong(created.body().trim());
    // a baseline without a name: refused with the add-on's text, not its key
    HttpResponse<String> nameless = call("POST", base, "{\"type\":\"snapshot\",\"ganttId\":" + gantt + ",\"name\":\"\"}");
    assertEquals(400, nameless.statusCode(), nameless.body());
    assertTrue(nameless.body().contains("\"localizedMessage\":\"Enter a name for the baseline.\""), nameless.body());

    String list = call("GET", base + "/" + gantt + "/list", null).body();
    // Each list entry is an array that starts with the baseline id, so the only baseline must open
    // the list.
    assertTrue(list.startsWith("[[" + baseline + ","), list);
    assertEquals(200, call("PUT", base + "/" + baseline, "{\"name\":\"Agreed\"}").statusCode());
    assertTrue(call("GET", base + "/" + gantt + "/list", null).body().contains("\"Agreed\""));

    HttpResponse<String> data = call("GET", base + "/" + baseline, null);
    assertEquals(200, data.statusCode(), data.body());
    // the bars as the gantt has them now: DES-1 on the start day 09:00-17:00 UTC, DES-2 the next day
    assertTrue(data.body().matches("\\{\"type\":\"snapshot\",\"bars\":\\[\\[\\d+,0,1767603600000,1767632400000,0.0,null,null],"
      + "\\[\\d+,0,1767690000000,1767718800000,0.0,null,null]],.*\"name\":\"Agreed\"}"), data.body());

    HttpResponse<String> unknown = call("GET", base + "/999", null);
    assertEquals(404, unknown.statusCode(), unknown.body());
    assertTrue(unknown.body().contains("Baseline 999 does not exist."), unknown.body());

    assertEquals(200, call("DELETE", base + "/" + baseline, null).statusCode());
    // After the only baseline is deleted, the list must be exactly an empty array.
    assertEquals("[]", call("GET", base + "/" + gantt + "/list", null).body());
  }

  /** A sandbox's history page read; an unknown sandbox refused. */
  @Test
  void sandboxHistoryRead() throws Exception {
    long gantt = ganttOf(structureOf("DES-1", "DES-2"));
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/sandbox", "{\"ganttId\":" + gantt + ",\"name\":\"What if\"}");
    assertEquals(200, created.statusCode(), created.body());
    String sandbox = created.body().trim();
    // The sandbox is merged first so that its history holds a merge step besides its root.
    assertEquals(200, call("POST", "/rest/structure-gantt/1.0/sandbox/" + sandbox + "/merge", null).statusCode());

    // The history page is read by POST, here with an empty JSON object as the request.
    HttpResponse<String> history = call("POST", "/rest/structure-gantt/1.0/sandboxHistory/" + sandbox, "{}");
    assertEquals(200, history.statusCode(), history.body());
    // newest first: the merge step (type 2), then the sandbox's root (type 4), each with its user
    assertTrue(history.body().matches("\\{\"items\":\\[\\{\"id\":\\d+,\"user\":\\{\"name\":\"admin\".*\"type\":2},"
      + "\\{.*\"type\":4}]}"), history.body());

    HttpResponse<String> unknown = call("POST", "/rest/structure-gantt/1.0/sandboxHistory/999", "{}");
    assertEquals(404, unknown.statusCode(), unknown.body());
    assertTrue(unknown.body().contains("Sandbox 999 does not exist."), unknown.body());
  }

  private long structureOf(String... keys) throws Exception {
    // A missing Location header leaves an empty string, and parseLong then fails the test.
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    for (String key : keys) {
      // Keys must carry a four-character prefix, as in "DES-": "DES-1" gives 10100 + 1 - 1 =
      // 10100, and "DES-2" gives 10101.
      long issue = 10100 + Integer.parseInt(key.substring(4)) - 1;
      // The forest version changes with every update, so it is read again before each add.
      String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      String action = "{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}";
      assertEquals(200, call("POST", "/rest/structure/2.0/forest/update",
        "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}").statusCode());
    }
    return structure;
  }

  /** A gantt on a configuration with the dialog's defaults, link type "Gantt End to Start" forward for finish-to-start. */
  private long ganttOf(long structure) throws Exception {
    // The lazy match stops at the brace right before ",\"issueTypes\"", so the defaults must come
    // directly before that field.
    String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", call("GET", "/rest/structure-gantt/1.0/config/meta", null).body());
    // The three dependency fields go right after the opening brace. The defaults must hold at
    // least one field, or a trailing comma is left.
    String params = defaults.replaceFirst("^\\{", "{\"useDependencies\":true,\"fsLinkTypeId\":\"10100\",\"fsDirection\":\"FORWARD\",");
    HttpResponse<String> config = call("POST", "/rest/structure-gantt/1.0/config", "{\"name\":\"Plan\",\"params\":" + params + ",\"overrides\":[]}");
    assertEquals(200, config.statusCode(), config.body());
    // The start date id is in yyyymmdd form, and the bars asserted above fall on that day.
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt", "{\"structureId\":" + structure
      + ",\"configId\":" + find("\"id\":(\\d+)", config.body()) + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    return Long.parseLong(find("\"id\":(\\d+)", created.body()));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
