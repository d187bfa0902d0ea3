package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP: a folder created inline under the top of a new structure; a folder with a blank name refused with a
 * field error and nothing created. An issue's summary edited (the host's issue changes); a blank one refused.
 */
class ItemResourceTest {
  @TempDir
  Path home;

  private Launcher launcher;

  /**
   * Always calls as admin. A null json sends the given method with no body.
   */
  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The name is spliced into the JSON unescaped, so it must hold no quote or backslash. Both
   * versions are sent as zero.
   */
  private static String createFolder(String spec, String name) {
    String version = "{\"signature\":0,\"version\":0}";
    return "{\"forest\":{\"spec\":" + spec + ",\"version\":" + version + "},\"items\":{\"version\":" + version + "},"
      + "\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,\"parameters\":{},"
      + "\"item\":{\"type\":\"com.almworks.jira.structure:type-folder\",\"values\":{\"summary\":\"" + name + "\"}}}";
  }

  /** The plug-in started with the test's licence; the spec of a new structure. */
  private String startWithStructure() throws Exception {
    // Registered before start so the plug-in gets this store as the host's licence manager.
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
    StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    // Set only after the plug-in runs. The cache clear below makes the licence manager read it
    // again instead of a cached unlicensed state.
    licences.setLicense(StructureResourceTest.licence());
    plugin.component(StructureLicenseManagerImpl.class).clearCaches();
    // The new structure's id is the last path segment of Location. Without that header the id is
    // empty and the returned spec is not valid JSON.
    String location = call("POST", "/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    return "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";
  }

  @Test
  void createFolderAndRefuseBlankName() throws Exception {
    try {
      String spec = startWithStructure();

      // A refusal still answers 200. The error is keyed by the field "summary", and itemId null
      // shows nothing was created.
      HttpResponse<String> refused = call("POST", "/item/create", createFolder(spec, " "));
      assertEquals(200, refused.statusCode(), refused.body());
      assertTrue(refused.body().contains("\"summary\""), refused.body());
      assertTrue(refused.body().contains("\"itemId\":null"), refused.body());

      HttpResponse<String> created = call("POST", "/item/create", createFolder(spec, "Box"));
      assertEquals(200, created.statusCode(), created.body());
      assertTrue(created.body().contains("\"itemId\":\"com.almworks.jira.structure:type-folder/"), created.body());
      assertTrue(created.body().contains("\"successfulActions\":1"), created.body());

      // an existing issue added under a transient row from a stale forest version: refused, the error names the issue
      HttpResponse<String> stale = call("POST", "/item/create", createFolder(spec, "")
        .replace("\"under\":0", "\"under\":3").replace("\"item\":{", "\"item\":{\"itemId\":\"com.almworks.jira.structure:type-issue/10100\","));
      assertEquals(200, stale.statusCode(), stale.body());
      assertTrue(stale.body().contains("\"itemDescription\":\"issue DES-1 (Logo)\""), stale.body());
    } finally {
      launcher.stop();
    }
  }

  /**
   * The summary is spliced into the JSON unescaped, as in createFolder.
   */
  private static String updateIssue(String spec, long issueId, String summary) {
    String version = "{\"signature\":0,\"version\":0}";
    return "{\"forest\":{\"spec\":" + spec + ",\"version\":" + version + "},\"items\":{\"version\":" + version + "},"
      + "\"item\":{\"itemId\":\"com.almworks.jira.structure:type-issue/" + issueId + "\",\"values\":{\"summary\":\"" + summary + "\"}}}";
  }

  @Test
  void updateIssueSummaryAndRefuseBlankOne() throws Exception {
    try {
      String spec = startWithStructure();
      IssueManager issues = launcher.host().get(IssueManager.class);

      // A blank summary is refused with status 200 and success false, not with an error status.
      HttpResponse<String> refused = call("POST", "/item/update", updateIssue(spec, 10100, " "));
      assertEquals(200, refused.statusCode(), refused.body());
      assertTrue(refused.body().contains("\"success\":false"), refused.body());
      assertTrue(refused.body().contains("\"summary\":\"You must specify a summary"), refused.body());
      // Read back from the host's IssueManager, so the refused edit is checked against the host
      // issue itself.
      assertEquals("Logo", issues.getIssueObject(10100L).getSummary());

      HttpResponse<String> updated = call("POST", "/item/update", updateIssue(spec, 10100, "Logo, final"));
      assertEquals(200, updated.statusCode(), updated.body());
      assertTrue(updated.body().contains("\"success\":true"), updated.body());
      assertEquals("Logo, final", issues.getIssueObject(10100L).getSummary());
    } finally {
      launcher.stop();
    }
  }
}
