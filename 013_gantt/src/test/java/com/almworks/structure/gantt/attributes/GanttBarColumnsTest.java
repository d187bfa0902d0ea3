package com.almworks.structure.gantt.attributes;

import com.almworks.structure.gantt.ServedGantt;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * The columns of a structure's main gantt as the browser asks for cells, both plug-ins started and licensed (seed
 * gantt-chart-seed.json: DES-1 before DES-2, 8 hours each): the bars' duration, slack, start and finish (html and
 * time), progress; a baseline's start and finish.
 */
class GanttBarColumnsTest {
  private static final ObjectMapper JSON = new ObjectMapper();

  @TempDir
  Path home;

  private Launcher launcher;
  private String forestSpec;
  /**
   * Row ids in forest order: index 0 is DES-1's row and index 1 is DES-2's row. They are filled by
   * structureOf, once per test.
   */
  private final List<Long> rows = new ArrayList<>();

  @BeforeEach
  void start() throws Exception {
    launcher = ServedGantt.startLicensed(home, "src/test/resources/gantt-chart-seed.json");
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  @Test
  void barColumnsOfTwoRows() throws Exception {
    ganttOf(structureOf("DES-1", "DES-2"));
    JsonNode update = subscribe("{\"id\":\"gantt.duration\",\"format\":\"duration\"},{\"id\":\"gantt.totalSlack\",\"format\":\"duration\"},"
      + "{\"id\":\"gantt.start\",\"format\":\"html\"},{\"id\":\"gantt.finish\",\"format\":\"html\"},{\"id\":\"gantt.noSuchColumn\",\"format\":\"text\"},"
      + "{\"id\":\"gantt.start\",\"format\":\"time\"},{\"id\":\"gantt.finish\",\"format\":\"time\"},{\"id\":\"gantt.progress\",\"format\":\"number\"}");
    // 8 hours each; no slack: DES-2 follows DES-1 (finish to start) and ends the schedule
    assertEquals("28800000", value(update, "gantt.duration", "duration", 0));
    assertEquals("28800000", value(update, "gantt.duration", "duration", 1));
    assertEquals("0", value(update, "gantt.totalSlack", "duration", 0));
    assertEquals("0", value(update, "gantt.totalSlack", "duration", 1));
    // start and finish in the viewer's zone (UTC): DES-1 on 2026-01-05 09:00-17:00, DES-2 the next day
    assertTrue(value(update, "gantt.start", "html", 0).contains("datetime=\"2026-01-05T09:00"), update.toString());
    assertTrue(value(update, "gantt.finish", "html", 1).contains("datetime=\"2026-01-06T17:00"), update.toString());
    // the same as times (2026-01-05 09:00, 2026-01-06 17:00 UTC), and the bars' progress (none done)
    assertEquals("1767603600000", value(update, "gantt.start", "time", 0));
    assertEquals("1767718800000", value(update, "gantt.finish", "time", 1));
    assertEquals("0.0", value(update, "gantt.progress", "number", 0));
    // an id under "gantt." that no loader publishes: no value in any row
    assertEquals(0, data(update, "gantt.noSuchColumn", "text").get("values").size(), update.toString());
  }

  @Test
  void baselineColumns() throws Exception {
    long gantt = ganttOf(structureOf("DES-1", "DES-2"));
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/baseline", "{\"type\":\"snapshot\",\"ganttId\":" + gantt + ",\"name\":\"Before\"}");
    assertEquals(200, created.statusCode(), created.body());
    // The create call answers with the bare baseline id, so the body itself is the id.
    String ref = "\"params\":{\"baselineRef\":{\"id\":" + created.body().trim() + "}}";
    JsonNode update = subscribe("{\"id\":\"gantt.start\",\"format\":\"time\"," + ref + "},{\"id\":\"gantt.finish\",\"format\":\"time\"," + ref + "},"
      + "{\"id\":\"gantt.start\",\"format\":\"time\",\"params\":{\"baselineRef\":{\"name\":\"No such baseline\"}}}");
    // the bars as the baseline keeps them: DES-1 2026-01-05 09:00-17:00 UTC, DES-2 the next day
    assertEquals("1767603600000", value(update, "gantt.start", "time", 0, ref));
    assertEquals("1767718800000", value(update, "gantt.finish", "time", 1, ref));
    // a baseline that the gantt does not have: no value
    assertNull(value(update, "gantt.start", "time", 0, "\"name\":\"No such baseline\""));
  }

  /** The subscription's first values update for the attributes (the browser's first poll). */
  private JsonNode subscribe(String attributes) throws Exception {
    // The List prints as "[a, b]", which reads as a JSON array of row ids.
    String window = "{\"forestSpec\":" + forestSpec + ",\"attributes\":[" + attributes + "],\"rows\":" + rows + "}";
    // The call asks for the first values in the same answer, waiting up to 20000 ms for them to be
    // computed.
    HttpResponse<String> created = call("POST", "/rest/structure/2.0/attribute/subscription?valuesUpdate=true&valuesTimeout=20000", window);
    assertEquals(200, created.statusCode(), created.body());
    return JSON.readTree(created.body()).get("valuesUpdate");
  }

  private String value(JsonNode update, String id, String format, int row) {
    return value(update, id, format, row, "");
  }

  /** The value of a row in the attribute of this id and format whose parameters hold {@code params}. */
  private String value(JsonNode update, String id, String format, int row, String params) {
    for (JsonNode data : update.get("data")) {
      JsonNode attribute = data.get("attribute");
      if (attribute.get("id").asText().equals(id) && attribute.get("format").asText().equals(format)
        && attribute.toString().contains(params.replace("\"params\":", "")))
      {
        // Values are keyed by row id as a string. A row with no value is missing, and null is
        // returned for it.
        JsonNode v = data.get("values").get(String.valueOf(rows.get(row)));
        return v == null ? null : v.asText();
      }
    }
    throw new AssertionError(id + ":" + format + " " + params + " not in " + update);
  }

  private static JsonNode data(JsonNode update, String id, String format) {
    for (JsonNode data : update.get("data")) {
      JsonNode attribute = data.get("attribute");
      if (attribute.get("id").asText().equals(id) && attribute.get("format").asText().equals(format)) return data;
    }
    throw new AssertionError(id + ":" + format + " not in " + update);
  }

  private long structureOf(String... keys) throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    forestSpec = "{\"structureId\":" + structure + "}";
    String latest = "/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(forestSpec, StandardCharsets.UTF_8);
    StringBuilder forest = new StringBuilder();
    for (int i = 0; i < keys.length; i++) {
      // Each row gets its own negative temporary id. For DES-1 and DES-2 the forest is
      // "-1:0:10100,-2:0:10101".
      forest.append(i == 0 ? "" : ",").append(-1 - i).append(":0:").append(10100 + Integer.parseInt(keys[i].substring(4)) - 1);
    }
    String action = "{\"action\":\"add\",\"forest\":\"" + forest + "\",\"under\":0,\"after\":0,\"before\":0}";
    assertEquals(200, call("POST", "/rest/structure/2.0/forest/update",
      "{\"spec\":" + forestSpec + "," + find("(\"version\":\\{[^}]*\\})", call("GET", latest, null).body()) + ",\"actions\":[" + action + "]}").statusCode());
    // Each formula entry begins with the row id before the first ":". They are kept in forest
    // order.
    for (String row : JSON.readTree(call("GET", latest, null).body()).get("formula").asText().split(",")) rows.add(Long.parseLong(row.split(":")[0]));
    return structure;
  }

  /** A gantt on a configuration with the dialog's defaults, link type "Gantt End to Start" forward for finish-to-start. */
  private long ganttOf(long structure) throws Exception {
    String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", call("GET", "/rest/structure-gantt/1.0/config/meta", null).body());
    // Puts the fields right after the opening brace. The trailing comma needs the defaults to hold
    // at least one field.
    String params = defaults.replaceFirst("^\\{", "{\"useDependencies\":true,\"fsLinkTypeId\":\"10100\",\"fsDirection\":\"FORWARD\",");
    HttpResponse<String> config = call("POST", "/rest/structure-gantt/1.0/config", "{\"name\":\"Plan\",\"params\":" + params + ",\"overrides\":[]}");
    assertEquals(200, config.statusCode(), config.body());
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt", "{\"structureId\":" + structure
      + ",\"configId\":" + find("\"id\":(\\d+)", config.body()) + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    return Long.parseLong(find("\"id\":(\\d+)", created.body()));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
