package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP: two planning tasks created inline in a structure (project and issue type as the dialog sends them),
 * one edited; a task of an issue type the host does not have refused.
 */
class PlanningTaskTest {
  /**
   * Sent as both the forest's and the items' version in every create and update below.
   */
  private static final String VERSION = "{\"signature\":0,\"version\":0}";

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

  /**
   * Same start as the memo test, on the planning seed: wait up to 10 s, then license, then create
   * the structure "Plan".
   */
  private String startWithStructure() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/planning-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
    StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    licences.setLicense(StructureResourceTest.licence());
    plugin.component(StructureLicenseManagerImpl.class).clearCaches();
    String location = call("POST", "/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    return "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";
  }

  /**
   * Returns the raw reply because the last case expects a refusal.
   */
  private HttpResponse<String> createTask(String spec, String values) throws Exception {
    return call("POST", "/item/create", "{\"forest\":{\"spec\":" + spec + ",\"version\":" + VERSION + "},"
      + "\"items\":{\"version\":" + VERSION + "},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,\"parameters\":{\"0:CreateAnyway\":true},"
      + "\"item\":{\"type\":\"com.almworks.jira.structure:type-planning-task\",\"values\":" + values + "}}");
  }

  @Test
  void planningTasksCreatedAndEdited() throws Exception {
    try {
      String spec = startWithStructure();
      // Adds project 10000 to the configured projects; the tasks below are created in it.
      assertEquals(200, call("POST", "/configuration/projects/add", "[10000]").statusCode());
      // The project is sent as a number and the issue type as a string.
      String params = "\"params\":{\"project\":10000,\"issuetype\":\"10001\"}";
      Pattern itemId = Pattern.compile("\"itemId\":\"com.almworks.jira.structure:type-planning-task/(\\d+)\"");
      HttpResponse<String> first = createTask(spec, "{\"summary\":\"Plan the logo\"," + params + "}");
      Matcher id = itemId.matcher(first.body());
      // One create action, so exactly one successful action is expected.
      assertTrue(id.find() && first.body().contains("\"successfulActions\":1"), first.body());
      HttpResponse<String> second = createTask(spec, "{\"summary\":\"Plan the site\"," + params + "}");
      assertTrue(itemId.matcher(second.body()).find(), second.body());

      // Only the summary is sent; the task's params are not part of the edit.
      HttpResponse<String> edited = call("POST", "/item/update", "{\"forest\":{\"spec\":" + spec + ",\"version\":" + VERSION + "},"
        + "\"items\":{\"version\":" + VERSION + "},\"item\":{\"itemId\":\"com.almworks.jira.structure:type-planning-task/" + id.group(1)
        + "\",\"values\":{\"summary\":\"Plan the logo, v2\"}}}");
      assertTrue(edited.body().contains("\"success\":true"), edited.body());

      HttpResponse<String> wrongType = createTask(spec, "{\"summary\":\"Plan the fonts\",\"params\":{\"project\":10000,\"issuetype\":\"99999\"}}");
      // A refused create carries no item id and reports the error under the issuetype field.
      assertTrue(!itemId.matcher(wrongType.body()).find() && wrongType.body().contains("\"fieldErrors\":{\"issuetype\""), wrongType.body());
    } finally {
      launcher.stop();
    }
  }

  @Test
  void creationFieldsAndNewTaskValidated() throws Exception {
    try {
      startWithStructure();
      // Both projects are added; validation below accepts the first and refuses the second.
      assertEquals(200, call("POST", "/configuration/projects/add", "[10000,10001]").statusCode());
      String type = "/genericItem/com.almworks.jira.structure:type-planning-task";
      HttpResponse<String> fields = call("GET", "/genericItem/creationFields/com.almworks.jira.structure:type-planning-task/10000", null);
      // the spec's properties come in the mapper's order, which may differ between runs
      String issueTypes = fields.body().substring(fields.body().indexOf("\"issuetype\":"));
      // The search is limited to the text after the issuetype key, so that the project id and
      // source key checked belong to that field. Its details arrive with escaped quotes, hence the
      // \\\".
      assertTrue(fields.body().contains("\"project\":{\"id\":\"project\"") && issueTypes.contains("\\\"projectId\\\":10000")
        && issueTypes.contains("\\\"sourceKey\\\":\\\"ISSUE_TYPES\\\""), fields.body());
      // An unknown item type gives an empty marker body, not an error; its status is not checked.
      assertEquals("{\"empty\":true}", call("GET", "/genericItem/creationFields/com.almworks.jira.structure:type-no-such/10000", null).body());

      // no issue type sent: the project's first one; OPS refused (admin may not create issues there)
      HttpResponse<String> des = call("POST", type + "/validate", "{\"summary\":\"Plan\",\"params\":{\"project\":10000}}");
      // The reply's params carry the issue type filled in by validation, and no field errors.
      assertTrue(des.body().contains("\"fieldErrors\":{}") && des.body().contains("\"params\":{\"issuetype\":\"10001\",\"project\":10000}"), des.body());
      HttpResponse<String> ops = call("POST", type + "/validate", "{\"summary\":\"Plan\",\"params\":{\"project\":10001}}");
      assertTrue(ops.body().contains("\"fieldErrors\":{\"project\""), ops.body());
      // Unlike creationFields, validate answers an unknown type with 400.
      assertEquals(400, call("POST", "/genericItem/com.almworks.jira.structure:type-no-such/validate", "{\"params\":{}}").statusCode());
    } finally {
      launcher.stop();
    }
  }
}
