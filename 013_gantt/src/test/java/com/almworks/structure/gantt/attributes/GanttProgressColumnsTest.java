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
 * The progress columns of a structure with a gantt, both plug-ins licensed (seed progress-seed.json: DES-1
 * resolved, DES-2 with 1 hour spent of 4 and 3 hours remaining, both under DES-3).
 */
class GanttProgressColumnsTest {
  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Two attribute specs without brackets, spliced into the subscription's attributes array.
   */
  private static final String PROGRESS = "{\"id\":\"gantt.progressInternal\",\"format\":\"number\"},{\"id\":\"gantt.taskProgress\",\"format\":\"number\"}";

  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    // Each test gets a fresh launcher on its own @TempDir home.
    launcher = ServedGantt.startLicensed(home, "src/test/resources/progress-seed.json");
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  @Test
  void progressOfAResolvedAndAStartedTask() throws Exception {
    List<Long> rows = new ArrayList<>();
    // Rows come back in forest order: DES-3, then DES-1 and DES-2 under it.
    long structure = structureOf(rows);
    ganttOf(structure);
    JsonNode update = subscribe(structure, rows, PROGRESS);
    // DES-1 resolved: done; DES-2: 1 hour spent of its 4 hours of work
    assertEquals(1.0, number(update, "gantt.taskProgress", rows.get(1)), update.toString());
    // 1 hour spent of 4 hours of work gives 1 / 4 = 0.25.
    assertEquals(0.25, number(update, "gantt.taskProgress", rows.get(2)), update.toString());
    assertEquals(1.0, number(update, "gantt.progressInternal", rows.get(1)), update.toString());
    assertEquals(0.25, number(update, "gantt.progressInternal", rows.get(2)), update.toString());
    // DES-3, their group: the sums of their work done and work, 5 of 8 hours
    assertEquals(0.625, number(update, "gantt.progressInternal", rows.get(0)), update.toString());

    // a structure without a gantt: no values
    List<Long> other = new ArrayList<>();
    JsonNode none = subscribe(structureOf(other), other, PROGRESS);
    // Every attribute comes back, but with an empty values map.
    for (JsonNode data : none.get("data")) assertEquals(0, data.get("values").size(), none.toString());
  }

  private JsonNode subscribe(long structure, List<Long> rows, String attributes) throws Exception {
    String window = "{\"forestSpec\":{\"structureId\":" + structure + "},\"attributes\":[" + attributes + "],\"rows\":" + rows + "}";
    // Values arrive in the same response, waiting up to valuesTimeout, 20000 ms here.
    HttpResponse<String> created = call("POST", "/rest/structure/2.0/attribute/subscription?valuesUpdate=true&valuesTimeout=20000", window);
    assertEquals(200, created.statusCode(), created.body());
    return JSON.readTree(created.body()).get("valuesUpdate");
  }

  /**
   * Matches the attribute by id alone; a row missing from its values gives null, a missing
   * attribute fails the test.
   */
  private static Double number(JsonNode update, String id, long row) {
    for (JsonNode data : update.get("data")) {
      if (data.at("/attribute/id").asText().equals(id)) {
        JsonNode v = data.get("values").get(String.valueOf(row));
        return v == null ? null : v.asDouble();
      }
    }
    throw new AssertionError(id + " not in " + update);
  }

  /** A structure of DES-3 and under it DES-1, DES-2 (seed issue ids from 10100), its rows added to {@code rows}. */
  private long structureOf(List<Long> rows) throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String forestSpec = "{\"structureId\":" + structure + "}";
    String latest = "/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(forestSpec, StandardCharsets.UTF_8);
    // Seed ids run from 10100, so 10102 is DES-3 at depth 0, with DES-1 (10100) and DES-2 (10101)
    // at depth 1 beneath it.
    String action = "{\"action\":\"add\",\"forest\":\"-1:0:10102,-2:1:10100,-3:1:10101\",\"under\":0,\"after\":0,\"before\":0}";
    // The version object is copied as raw JSON from the latest forest; the regex holds only while
    // it has no nested braces.
    assertEquals(200, call("POST", "/rest/structure/2.0/forest/update",
      "{\"spec\":" + forestSpec + "," + find("(\"version\":\\{[^}]*\\})", call("GET", latest, null).body()) + ",\"actions\":[" + action + "]}").statusCode());
    for (String row : JSON.readTree(call("GET", latest, null).body()).get("formula").asText().split(",")) rows.add(Long.parseLong(row.split(":")[0]));
    return structure;
  }

  /** A main gantt on a configuration with the dialog's defaults. */
  private void ganttOf(long structure) throws Exception {
    // The defaults object is cut out non-greedily up to ',"issueTypes"', so it relies on
    // issueTypes following it directly in the meta response.
    String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", call("GET", "/rest/structure-gantt/1.0/config/meta", null).body());
    HttpResponse<String> config = call("POST", "/rest/structure-gantt/1.0/config", "{\"name\":\"Plan\",\"params\":" + defaults + ",\"overrides\":[]}");
    assertEquals(200, config.statusCode(), config.body());
    // The configuration id is the first "id" in the config response.
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt", "{\"structureId\":" + structure
      + ",\"configId\":" + find("\"id\":(\\d+)", config.body()) + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
