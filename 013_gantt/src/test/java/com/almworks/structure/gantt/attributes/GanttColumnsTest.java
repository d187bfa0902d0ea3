package com.almworks.structure.gantt.attributes;

import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.licence;

/**
 * The add-on's attributes as the main plug-in's columns, asked for as the browser asks for cells (a structure of
 * DES-1 and its sub-task DES-2); the main plug-in's welcome page shows the add-on's licence, the search in a chart.
 */
class GanttColumnsTest {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static Launcher launcher;
  private static String forestSpec;
  /** The rows of DES-1 and DES-2. */
  private static final List<Long> rows = new ArrayList<>();

  @BeforeAll
  static void structureOfATaskAndItsSubTask() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    // The licence is in the manager before the launcher starts, so both plug-ins see it from their
    // first check.
    licences.setLicense(licence());
    Launcher.Config config = new Launcher.Config();
    // Port 0 lets the launcher take any free port; requests read the real one from
    // launcher.port().
    config.port = 0;
    config.home = Files.createTempDirectory("gantt-columns");
    config.seed = Paths.get("src/test/resources/gantt-seed.json");
    config.services.register(PluginLicenseManager.class, licences);
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    LoadedPlugin structure = launcher.plugins().getPlugin("com.almworks.jira.structure");
    StructureLifecycle lifecycle = structure.component(StructureLifecycle.class);
    // Waits at most 200 × 50 ms = 10 s for the main plug-in; a timeout does not fail here, the
    // first request does.
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) Thread.sleep(50);
    // Cached licence state is dropped once the plug-in runs, so later checks read the licence set
    // above.
    structure.component(StructureLicenseManagerImpl.class).clearCaches();

    // Anyone may view the structure, so the second user's subscription in parentAndSubTaskColumns
    // is allowed.
    String location = call("admin", "POST", "/structure",
      "{\"name\":\"Plan\",\"permissions\":[{\"rule\":\"set\",\"subject\":\"anyone\",\"level\":\"view\"}]}").headers().firstValue("Location").orElse("");
    // The structure id is the Location's last path segment; with no Location header the spec has
    // no id and the next request fails.
    forestSpec = "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";
    String s = "/forest/latest?s=" + URLEncoder.encode(forestSpec, StandardCharsets.UTF_8);
    // seed issue ids from 10100: DES-1, DES-2
    String add = "{\"spec\":" + forestSpec + ",\"version\":" + json(call("admin", "GET", s, null)).get("version")
      + ",\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:1:10101\",\"under\":0,\"after\":0,\"before\":0}]}";
    // In the formula "-1:0:10100,-2:1:10101" each entry is a temporary row id, a depth and an
    // issue id, so DES-2 at depth 1 sits under DES-1. The update carries the version just read.
    assertEquals(200, call("admin", "POST", "/forest/update", add).statusCode());
    // The formula lists rows in forest order, so rows.get(0) is DES-1 and rows.get(1) is DES-2;
    // only the leading row id of each entry is kept.
    for (String row : json(call("admin", "GET", s, null)).get("formula").asText().split(",")) rows.add(Long.parseLong(row.split(":")[0]));
    assertEquals(2, rows.size());
  }

  @AfterAll
  static void stop() throws Exception {
    // Null when start failed, so teardown does not add a second error.
    if (launcher != null) launcher.stop();
  }

  @Test
  void parentAndSubTaskColumns() throws Exception {
    JsonNode admin = subscribe("admin");
    // Row 1 is DES-2; its parent id is DES-1's issue id, 10100.
    assertEquals("10100", value(admin, "gantt.parentId", "number", 1));
    // an issue without a parent has no value
    assertNull(value(admin, "gantt.parentId", "number", 0));
    assertEquals("false", value(admin, "gantt.isSubtask", "boolean", 0));
    assertEquals("true", value(admin, "gantt.isSubtask", "boolean", 1));
    // the same columns for another user who may browse the project
    assertEquals("10100", value(subscribe("alice"), "gantt.parentId", "number", 1));
  }

  @Test
  void welcomePageShowsTheAddOnsLicence() throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/secure/StructureWelcome.jspa"))
      .header("Authorization", auth("admin")).build();
    String page = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(page.contains("data-installed=\"true\" data-licensed=\"true\">Gantt"), page);
  }

  @Test
  void searchInAChart() throws Exception {
    // A full path, sent with get() because call() would prefix the main plug-in's REST base.
    String s = "/rest/structure-gantt/1.0/search?forestSpec=" + URLEncoder.encode(forestSpec, StandardCharsets.UTF_8);
    // served for the structure's forest, a page of 100: the rows whose key or summary holds the text
    HttpResponse<String> page = get(s + "&q=des-2&page=1");
    assertEquals(200, page.statusCode());
    JsonNode found = JSON.readTree(page.body());
    assertEquals(100, found.get("pageSize").asInt(), page.body());
    assertEquals(1, found.get("items").size(), page.body());
    assertEquals(rows.get(1).longValue(), found.get("items").get(0).get("id").asLong(), page.body());
    // by the summary (DES-2 "Draw logo"), in any case
    JsonNode bySummary = JSON.readTree(get(s + "&q=LOGO&page=1").body());
    assertEquals(1, bySummary.get("items").size(), bySummary.toString());
    assertEquals(rows.get(1).longValue(), bySummary.get("items").get(0).get("id").asLong(), bySummary.toString());
    // no text: the empty answer (no result)
    HttpResponse<String> none = get(s + "&page=1");
    assertEquals(200, none.statusCode());
    // Without q the answer has no items field at all, not an empty list.
    assertFalse(JSON.readTree(none.body()).has("items"), none.body());
  }

  private static HttpResponse<String> get(String path) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
      .header("Authorization", auth("admin")).header("Accept", "application/json").build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  private static JsonNode subscribe(String user) throws Exception {
    // List.toString gives "[a, b]", which is also a valid JSON array of the row ids.
    String window = "{\"forestSpec\":" + forestSpec + ",\"attributes\":[{\"id\":\"gantt.parentId\",\"format\":\"number\"},"
      + "{\"id\":\"gantt.isSubtask\",\"format\":\"boolean\"}],\"rows\":" + rows + "}";
    // valuesUpdate=true returns the first values in the same response, waiting up to valuesTimeout
    // (5000 ms) for them.
    HttpResponse<String> created = call(user, "POST", "/attribute/subscription?valuesUpdate=true&valuesTimeout=5000", window);
    assertEquals(200, created.statusCode(), created.body());
    return json(created).get("valuesUpdate");
  }

  /**
   * Matches the attribute on id and format both; a row absent from values gives null, an attribute
   * absent from the update fails the test.
   */
  private static String value(JsonNode update, String id, String format, int row) {
    for (JsonNode data : update.get("data")) {
      if (data.at("/attribute/id").asText().equals(id) && data.at("/attribute/format").asText().equals(format)) {
        JsonNode v = data.get("values").get(String.valueOf(rows.get(row)));
        return v == null ? null : v.asText();
      }
    }
    throw new AssertionError(id + ":" + format + " not in " + update);
  }

  private static JsonNode json(HttpResponse<String> response) throws Exception {
    return JSON.readTree(response.body());
  }

  private static String auth(String user) {
    // The seed's users are expected to have their name as password.
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
  }

  private static HttpResponse<String> call(String user, String method, String path, String json) throws Exception {
    // Every path is under /rest/structure/2.0; a null json sends no body.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", auth(user))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
