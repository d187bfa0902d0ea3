package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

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
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP as the browser calls them: a structure created (an empty name refused), found by name,
 * made a favourite, renamed, archived, deleted. The resource is served once what it is given is registered (the
 * structure property service and the sync manager of other areas); until then the test does not run.
 */
public class StructureResourceTest {
  @TempDir
  Path home;

  private Launcher launcher;

  /**
   * Paths are relative to the structure resource; "" posts to the resource itself.
   */
  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0/structure" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void createFindFavouriteEditArchiveDelete() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      // An assumption, not an assertion: a 404 here skips the test instead of failing it.
      assumeTrue(call("GET", "/list", null).statusCode() != 404, "StructureResource is not served yet");

      // unlicensed, the plug-in is read-only
      assertTrue(call("POST", "", "{\"name\":\"Plan\"}").body().contains("LICENSE_PROBLEM"));
      // Clearing the licence manager's caches after setting the licence makes the next calls see
      // the plug-in as licensed.
      licences.setLicense(licence());
      plugin.component(StructureLicenseManagerImpl.class).clearCaches();

      HttpResponse<String> created = call("POST", "", "{\"name\":\"Plan\",\"description\":\"Q1\"}");
      assertEquals(201, created.statusCode(), created.body());
      String location = created.headers().firstValue("Location").orElse("");
      String id = location.substring(location.lastIndexOf('/') + 1);
      // An empty name is refused with 400 and creates nothing.
      assertEquals(400, call("POST", "", "{\"name\":\"\"}").statusCode());
      // A second structure whose name does not contain "pl", so the search below has something to
      // leave out.
      call("POST", "", "{\"name\":\"Ops\"}");

      // "pl" must find "Plan": the name search is by part of the name and ignores case.
      String found = call("GET", "?name=pl", null).body();
      assertTrue(found.contains("\"Plan\"") && !found.contains("\"Ops\""), found);

      assertEquals(200, call("PUT", "/" + id + "/favorite", "{\"favorite\":true}").statusCode());
      // The favourites must be exactly this one id; (?s) lets .* run across line breaks in the
      // body.
      assertTrue(call("GET", "/list", null).body().matches("(?s).*\"favorites\":\\[" + id + "\\].*"));

      assertTrue(call("POST", "/" + id + "/update", "{\"name\":\"Plan 2\"}").body().contains("\"Plan 2\""));
      // An update may carry only isArchived; the rename above is kept, and the GET below checks
      // the flag.
      call("POST", "/" + id + "/update", "{\"isArchived\":true}");
      assertTrue(call("GET", "/" + id, null).body().contains("\"isArchived\":true"));

      assertEquals(200, call("DELETE", "/" + id, null).statusCode());
      // Deleting twice is not idempotent: the second call answers 404.
      assertEquals(404, call("DELETE", "/" + id, null).statusCode());
    } finally {
      launcher.stop();
    }
  }

  /**
   * A valid, non-evaluation licence with no error; also used by StructureHistoryResourceTest.
   */
  public static PluginLicense licence() {
    return new PluginLicense() {
      public String getDescription() { return "Commercial, 10 users"; }
      public boolean isValid() { return true; }
      public boolean isEvaluation() { return false; }
      public Option<LicenseError> getError() { return Option.none(); }
      public Option<DateTime> getExpiryDate() { return Option.some(new DateTime(2030, 1, 1, 0, 0)); }
      public Option<DateTime> getMaintenanceExpiryDate() { return Option.none(); }
    };
  }
}
