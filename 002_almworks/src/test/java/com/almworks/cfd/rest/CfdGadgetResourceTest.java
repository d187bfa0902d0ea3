package com.almworks.cfd.rest;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import launcher.Launcher;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The flow chart gadget's checks and its forecast, over HTTP on the main plug-in started in the launcher. */
class CfdGadgetResourceTest {
  @TempDir
  Path home;

  /**
   * Starts the launcher on the given seed with a temporary home, the built plug-in from
   * target/classes and an in-memory licence that is valid, commercial and not expired. The feature
   * flag is set here, and each test clears it in its finally block because system properties are
   * JVM-wide.
   */
  private Launcher start(String seed) throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(new PluginLicense() {
      public String getDescription() { return "Commercial, 10 users"; }
      public boolean isValid() { return true; }
      public boolean isEvaluation() { return false; }
      public Option<LicenseError> getError() { return Option.none(); }
      public Option<DateTime> getExpiryDate() { return Option.some(new DateTime(2030, 1, 1, 0, 0)); }
      public Option<DateTime> getMaintenanceExpiryDate() { return Option.none(); }
    });
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    // Port 0 lets the launcher take a free port; requests read it back through launcher.port().
    config.port = 0;
    config.seed = Paths.get(seed);
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    System.setProperty("structure.pcfd.enabled", "true");
    return Launcher.start(config);
  }

  @Test
  void validateChecksStructuresAndThreshold() throws Exception {
    Launcher launcher = start("src/test/resources/seed.json");
    try {
      StructureManager structures = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureManager.class);
      // Both structures are created under sudo; only their ids are used in the requests below.
      long scope = StructureAuth.sudo(() -> structures.createStructure().setName("Scope").saveChanges().getId());
      long training = StructureAuth.sudo(() -> structures.createStructure().setName("Training").saveChanges().getId());

      String status = get(launcher, "/gadget/status").body();
      assertEquals("{\"enabled\":true}", status);

      String query = "/gadget/validate?scopeStructureId=" + scope + "&trainingStructureId=" + training
        + "&trainingPeriod=30&estimationIssueTypes=10&scopeIssueTypes=10&targetDate=2030-01-31"
        + "&teamAttributeSpec=" + URLEncoder.encode("{\"id\":\"team\",\"format\":\"text\"}", StandardCharsets.UTF_8)
        + "&whenCompletedAttributeSpec=" + URLEncoder.encode("{\"id\":\"resolved\",\"format\":\"time\"}", StandardCharsets.UTF_8);
      // A threshold of 150 is refused with a 400 that names ignoreThreshold. The body does not
      // mention scopeStructureId, which shows the two created structure ids were accepted.
      HttpResponse<String> response = get(launcher, query + "&ignoreThreshold=150");
      assertEquals(400, response.statusCode());
      assertTrue(response.body().contains("\"field\":\"ignoreThreshold\""), response.body());
      assertFalse(response.body().contains("scopeStructureId"), response.body());

      // The scope id is swapped for 999, which is not created here. With a threshold of 50 only
      // scopeStructureId is reported.
      response = get(launcher, query.replace("scopeStructureId=" + scope, "scopeStructureId=999") + "&ignoreThreshold=50");
      assertEquals(400, response.statusCode());
      assertTrue(response.body().contains("\"field\":\"scopeStructureId\""), response.body());
    } finally {
      // The launcher is stopped before the flag is cleared, even when an assertion fails.
      launcher.stop();
      System.clearProperty("structure.pcfd.enabled");
    }
  }

  /** The scope structure's epics and their stories picked by issue type through the host's search (two epics at
   *  the top level; the stories from the time they were created); a request without the estimation issue types refused. */
  @Test
  void simulationForecastsTheScopeStructure() throws Exception {
    Launcher launcher = start("src/test/resources/agile-seed.json");
    try {
      StructureManager structures = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureManager.class);
      long scope = StructureAuth.sudo(() -> structures.createStructure().setName("Scope").saveChanges().getId());
      long training = StructureAuth.sudo(() -> structures.createStructure().setName("Training").saveChanges().getId());
      String spec = "{\"structureId\":" + scope + "}";
      String latest = send(launcher, "GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      // Cuts out the complete "version":{...} member, up to the first "}" after it, and splices it
      // unchanged into the update request. This works only while the version object holds no
      // nested braces.
      String version = latest.substring(latest.indexOf("\"version\":{"), latest.indexOf('}', latest.indexOf("\"version\":{")) + 1);
      // the epic DES-5 with the open stories DES-1 and DES-2 under it, then the epic DES-6
      assertEquals(200, send(launcher, "POST", "/forest/update", "{\"spec\":" + spec + "," + version + ",\"actions\":[{\"action\":\"add\","
        + "\"forest\":\"-1:0:10104,-2:1:10100,-3:1:10101,-4:0:10105\",\"under\":0,\"after\":0,\"before\":0}]}").statusCode());

      // Project serves as the team, created as both the appearance and work-start time, and
      // resolved as the completion time; scope issues are of type 10001.
      String config = "\"teamAttributeSpec\":{\"id\":\"project\",\"format\":\"text\"},"
        + "\"whenAppearedAttributeSpec\":{\"id\":\"created\",\"format\":\"time\"},"
        + "\"whenWorkStartedAttributeSpec\":{\"id\":\"created\",\"format\":\"time\"},"
        + "\"whenCompletedAttributeSpec\":{\"id\":\"resolved\",\"format\":\"time\"},\"scopeIssueTypes\":[\"10001\"]";
      String request = "{\"scopeStructureId\":" + scope + ",\"trainingStructureId\":" + training + ",\"config\":{" + config;
      // Adding the estimation issue types closes both the config and the request objects.
      HttpResponse<String> result = send(launcher, "POST", "/simulation/cfd", request + ",\"estimationIssueTypes\":[\"10003\"]}}");
      assertEquals(200, result.statusCode(), result.body());
      assertTrue(result.body().contains("Todo Epics:2"), result.body());
      assertTrue(result.body().contains("\"totalStories\":2"), result.body());
      assertTrue(result.body().contains("scope structure: " + scope), result.body());

      // The same request without estimationIssueTypes, closed right after the scope types, is
      // refused.
      HttpResponse<String> refused = send(launcher, "POST", "/simulation/cfd", request + "}}");
      assertEquals(400, refused.statusCode());
      assertTrue(refused.body().contains("no estimation issue types"), refused.body());
    } finally {
      launcher.stop();
      System.clearProperty("structure.pcfd.enabled");
    }
  }

  /**
   * A null body sends no body. Both helpers authenticate as admin:admin with basic auth under
   * /rest/structure/2.0.
   */
  private static HttpResponse<String> send(Launcher launcher, String method, String path, String json) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
      .build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> get(Launcher launcher, String path) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }
}
