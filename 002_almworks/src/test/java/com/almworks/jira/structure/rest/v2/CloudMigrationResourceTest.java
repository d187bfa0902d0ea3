package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.URI;
import java.net.URLEncoder;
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

/** Over HTTP: what a structure would take to the cloud (rows by type), for system administrators only. */
class CloudMigrationResourceTest {
  @TempDir
  Path home;

  private Launcher launcher;

  private HttpResponse<String> call(String user, String method, String path, String json) throws Exception {
    // Every user's password is taken to be their user name. A null body is sent with no body at
    // all, not as an empty string.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Fails the test (showing the whole text) when the pattern is absent. Otherwise returns the
   * first group of the first match.
   */
  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  @Test
  void structureStatsForTheMigration() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    // Port 0 lets the launcher pick a free port, which launcher.port() reads back.
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      // Waits at most 200 × 50 ms = 10 s for the plug-in to report it is running.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      licences.setLicense(StructureResourceTest.licence());
      // The licence is set after start, so cached licence state is cleared for the new one to be
      // seen.
      plugin.component(StructureLicenseManagerImpl.class).clearCaches();

      // a structure with DES-1 and OPS-1
      String location = call("admin", "POST", "/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
      // The new structure's id is the last segment of the Location header.
      String id = location.substring(location.lastIndexOf('/') + 1);
      String spec = "{\"structureId\":" + id + "}";
      String latest = call("admin", "GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      // The version is copied from the latest forest. Negative row ids are temporary, and each row
      // is written as row:depth:item.
      HttpResponse<String> added = call("admin", "POST", "/forest/update", "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest)
        + ",\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:0:10102\",\"under\":0,\"after\":0,\"before\":0}]}");
      assertEquals(200, added.statusCode(), added.body());

      HttpResponse<String> stats = call("admin", "POST", "/cloudmigration/stats/" + id, "{}");
      assertEquals(200, stats.statusCode(), stats.body());
      assertEquals("2", find("\"issues\":(\\d+)", stats.body()), stats.body());
      assertEquals("2", find("\"size\":(\\d+)", stats.body()), stats.body());

      // Structure 0 gives 400.
      assertEquals(400, call("admin", "POST", "/cloudmigration/stats/0", "{}").statusCode());
      // A non-administrator gives 403.
      assertEquals(403, call("alice", "POST", "/cloudmigration/stats/" + id, "{}").statusCode());
    } finally {
      launcher.stop();
    }
  }
}
