package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP: two artificial tasks created inline in a structure, one read and edited through /artificial/{id}
 * as the client sends its fields; a due date that is not a date refused with a field error, nothing stored; the two
 * task rows' columns read as the browser asks for cells (a custom field the host does not have: no value).
 */
class ArtificialTaskResourceTest {
  private static final String VERSION = "{\"signature\":0,\"version\":0}";
  /**
   * Read when the plugin starts, so it is set before Launcher.start; it is cleared in finally so
   * later tests in the same JVM start without it.
   */
  private static final String FEATURE = "structure.artificialtasks.enabled";

  @TempDir
  Path home;

  private Launcher launcher;

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private HttpResponse<String> createTask(String spec, String summary) throws Exception {
    // CreateAnyway set to true; the task goes into project 10000 as issue type 10001, at the top
    // of the forest.
    return call("POST", "/item/create", "{\"forest\":{\"spec\":" + spec + ",\"version\":" + VERSION + "},"
      + "\"items\":{\"version\":" + VERSION + "},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,\"parameters\":{\"0:CreateAnyway\":true},"
      + "\"item\":{\"type\":\"com.almworks.jira.structure:type-artificial\",\"values\":{\"summary\":\"" + summary + "\","
      + "\"params\":{\"project\":10000,\"issueType\":10001}}}}");
  }

  @Test
  void artificialTasksCreatedReadAndEdited() throws Exception {
    System.setProperty(FEATURE, "true");
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/planning-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      // The licence is set once the plugin runs, then its caches are cleared so the licence
      // manager reads the new licence instead of an earlier answer.
      licences.setLicense(StructureResourceTest.licence());
      plugin.component(StructureLicenseManagerImpl.class).clearCaches();
      String location = call("POST", "/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
      // The structure id is the last path segment of the Location header.
      String spec = "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";
      // Project 10000, the one the tasks are created in, added to the plugin's projects.
      assertEquals(200, call("POST", "/configuration/projects/add", "[10000]").statusCode());

      Pattern itemId = Pattern.compile("\"itemId\":\"com.almworks.jira.structure:type-artificial/(\\d+)\"");
      HttpResponse<String> first = createTask(spec, "Draft the logo");
      Matcher id = itemId.matcher(first.body());
      // find() must succeed here: group(1) below reads this match.
      assertTrue(id.find() && first.body().contains("\"successfulActions\":1"), first.body());
      assertTrue(itemId.matcher(createTask(spec, "Draft the site").body()).find());
      String task = "/artificial/" + id.group(1);

      HttpResponse<String> read = call("GET", task, null);
      assertTrue(read.body().contains("\"summary\":\"Draft the logo\"") && read.body().contains("\"project\":10000")
        && read.body().contains("\"issuetype\":10001"), read.body());

      HttpResponse<String> edited = call("PUT", task, "[{\"field\":\"summary\",\"value\":\"Draft the logo, v2\"},"
        + "{\"field\":\"duedate\",\"value\":\"2026-03-01\"},{\"field\":\"labels\",\"value\":[\"brand\"]}]");
      // Accepted: an empty errors map.
      assertEquals("{\"errors\":{}}", edited.body());
      // The bad due date fails the whole edit: the reread still shows the earlier summary, not
      // "Lost".
      HttpResponse<String> wrongDate = call("PUT", task, "[{\"field\":\"summary\",\"value\":\"Lost\"},{\"field\":\"duedate\",\"value\":\"soon\"}]");
      assertTrue(wrongDate.body().contains("\"duedate\":"), wrongDate.body());

      HttpResponse<String> reread = call("GET", task, null);
      assertTrue(reread.body().contains("\"summary\":\"Draft the logo, v2\"") && reread.body().contains("\"duedate\":\"2026-03-01\"")
        && reread.body().contains("\"labels\":[\"brand\"]"), reread.body());

      // the columns of the two task rows, as the browser asks for cells; a custom field the host does not have: no value
      String formula = call("GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body()
        .replaceAll("(?s).*\"formula\":\"([^\"]*)\".*", "$1");
      // Each "rowId:depth:item" cut at its first colon: "12:0:x,13:0:y" becomes "[12,13]".
      String rows = "[" + formula.replaceAll(":[^,]*", "") + "]";
      HttpResponse<String> cells = call("POST", "/attribute/subscription?valuesUpdate=true&valuesTimeout=5000", "{\"forestSpec\":" + spec
        + ",\"rows\":" + rows + ",\"attributes\":[{\"id\":\"summary\",\"format\":\"html\"},{\"id\":\"labels\",\"format\":\"text\"},"
        + "{\"id\":\"project\",\"format\":\"text\"},{\"id\":\"duedate\",\"format\":\"html\"},"
        + "{\"id\":\"customfield\",\"format\":\"text\",\"params\":{\"fieldId\":99999}}]}");
      Map<String, JsonNode> values = new HashMap<>();
      for (JsonNode data : new ObjectMapper().readTree(cells.body()).at("/valuesUpdate/data")) {
        values.put(data.at("/attribute/id").asText(), data.get("values"));
      }
      String[] row = rows.substring(1, rows.length() - 1).split(",");
      // The forest's row order is not tied to the order of creation: swapped so that row[0] is the
      // edited task.
      if (!values.get("summary").path(row[0]).asText().equals("Draft the logo, v2")) row = new String[] {row[1], row[0]};
      assertEquals("Draft the site", values.get("summary").path(row[1]).asText(), cells.body());
      assertEquals("Design|Design", values.get("project").path(row[0]).asText() + "|" + values.get("project").path(row[1]).asText());
      assertEquals("brand|", values.get("labels").path(row[0]).asText() + "|" + values.get("labels").path(row[1]).asText());
      // The due date as HTML carries a datetime attribute; the second task has none, so its row
      // has no entry.
      assertTrue(values.get("duedate").path(row[0]).asText().contains("datetime=\"2026-03-01") && !values.get("duedate").has(row[1]), cells.body());
      // An unknown custom field: an empty values map, not an error.
      assertEquals(0, values.get("customfield").size(), cells.body());
    } finally {
      System.clearProperty(FEATURE);
      launcher.stop();
    }
  }
}
