package com.almworks.structure.gantt.api.gantt;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import launcher.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.licence;
import static com.almworks.structure.gantt.ServedGantt.find;

/** The public GanttChartManager, looked up as another plug-in would, reads a gantt stored over HTTP; an unknown gantt is none. */
class GanttChartApiTest {
  @TempDir
  Path home;

  @Test
  void ganttChartReadThroughThePublicApi() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.home = home;
    // The main plug-in's seed holds issues 10100 and 10101 and the "admin" user used by call.
    config.seed = Paths.get("../002_almworks/src/test/resources/seed.json");
    config.services.register(PluginLicenseManager.class, licences);
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      licences.setLicense(licence());
      launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLicenseManagerImpl.class).clearCaches();

      // a structure holding two of the seed's issues, and its gantt
      String location = call(launcher, "POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
      long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
      String spec = "{\"structureId\":" + structure + "}";
      for (String issue : new String[]{"10100", "10101"}) {
        String latest = call(launcher, "GET", "/rest/structure/2.0/forest/latest?s=" + java.net.URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
        String action = "{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}";
        assertEquals(200, call(launcher, "POST", "/rest/structure/2.0/forest/update",
          "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}").statusCode());
      }
      // No configId is given, so the gantt takes the configuration that is used when none is
      // named.
      HttpResponse<String> created = call(launcher, "POST", "/rest/structure-gantt/1.0/gantt",
        "{\"structureId\":" + structure + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
      assertEquals(200, created.statusCode(), created.body());
      long id = Long.parseLong(find("\"id\":(\\d+)", created.body()));

      // Taken from the gantt plug-in's components, the same way another plug-in would look it up.
      GanttChartManager charts = launcher.plugins().getPlugin("com.almworks.structure.gantt").component(GanttChartManager.class);
      ApplicationUser admin = launcher.host().find(UserManager.class).getUserByName("admin");
      // The manager is read as admin. The block returns null only because sudo takes a
      // value-returning body.
      StructureAuth.sudo(admin, false, () -> {
        GanttChart chart = charts.getGanttChart(id);
        assertNotNull(chart);
        assertEquals(structure, chart.getStructureId());
        assertEquals("Plan", chart.getName());
        assertEquals(LocalDate.of(2026, 1, 5), chart.getStartDate());
        assertEquals(id, charts.getGanttChartByStructureId(structure).getId());
        // An unknown id gives null, not an exception.
        assertNull(charts.getGanttChart(999));
        return null;
      });
    } finally {
      launcher.stop();
    }
  }

  /**
   * The public REST creates a gantt of two seed issues on the oldest configuration, reads it by id and by structure,
   * creates and lists a baseline; gantt 999: 404; unlicensed, the licence error.
   */
  @Test
  void ganttChartAndBaselinesServedByThePublicRest() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.home = home;
    config.seed = Paths.get("../002_almworks/src/test/resources/seed.json");
    config.services.register(PluginLicenseManager.class, licences);
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      licences.setLicense(licence());
      launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLicenseManagerImpl.class).clearCaches();

      String location = call(launcher, "POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
      long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
      String spec = "{\"structureId\":" + structure + "}";
      for (String issue : new String[]{"10100", "10101"}) {
        String latest = call(launcher, "GET", "/rest/structure/2.0/forest/latest?s=" + java.net.URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
        String action = "{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}";
        assertEquals(200, call(launcher, "POST", "/rest/structure/2.0/forest/update",
          "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}").statusCode());
      }
      // a configuration with the dialog's defaults (the oldest, which a gantt made without one takes), and the gantt
      String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", call(launcher, "GET", "/rest/structure-gantt/1.0/config/meta", null).body());
      // The defaults are posted unchanged. This is the first and only configuration here, so it is
      // the oldest one.
      assertEquals(200, call(launcher, "POST", "/rest/structure-gantt/1.0/config", "{\"name\":\"Plan\",\"params\":" + defaults + ",\"overrides\":[]}").statusCode());
      String gantt = "/rest/structure-gantt-public/1.0/gantt";
      // The public REST takes an ISO date, unlike startDateId (yyyyMMdd) in the internal REST.
      HttpResponse<String> created = call(launcher, "POST", gantt, "{\"structureId\":" + structure + ",\"startDate\":\"2026-01-05\"}");
      assertEquals(200, created.statusCode(), created.body());
      long id = Long.parseLong(find("\"id\":(\\d+)", created.body()));
      HttpResponse<String> read = call(launcher, "GET", gantt + "/" + id, null);
      assertEquals(200, read.statusCode(), read.body());
      assertEquals("2026-01-05", find("\"startDate\":\"([^\"]*)\"", read.body()));
      assertEquals(String.valueOf(id), find("\"id\":(\\d+)", call(launcher, "GET", gantt + "?structureId=" + structure, null).body()));

      HttpResponse<String> baseline = call(launcher, "POST", gantt + "/" + id + "/baseline", "{\"name\":\"Before\"}");
      // A baseline created here answers 201, not 200.
      assertEquals(201, baseline.statusCode(), baseline.body());
      HttpResponse<String> baselines = call(launcher, "GET", gantt + "/" + id + "/baseline", null);
      assertEquals(200, baselines.statusCode(), baselines.body());
      assertEquals("Before", find("\"name\":\"([^\"]*)\"", baselines.body()));

      assertEquals(404, call(launcher, "GET", gantt + "/999", null).statusCode());

      // the licence gone: a new gantt and a leveling run answer the add-on's licence error
      licences.setLicense(null);
      HttpResponse<String> unlicensed = call(launcher, "POST", gantt, "{\"structureId\":" + structure + ",\"startDate\":\"2026-01-05\"}");
      // Refused with status 200: the licence error comes in the body.
      assertEquals(200, unlicensed.statusCode(), unlicensed.body());
      assertTrue(unlicensed.body().contains("\"message\":\"The Gantt add-on has no valid licence.\""), unlicensed.body());
      HttpResponse<String> leveling = call(launcher, "POST", gantt + "/" + id + "/leveling/start", "{}");
      // A different endpoint must give exactly the same licence error body.
      assertEquals(unlicensed.body(), leveling.body());
    } finally {
      launcher.stop();
    }
  }

  private static HttpResponse<String> call(Launcher launcher, String method, String path, String json) throws Exception {
    // Basic authentication as the seed's admin on every call. JSON is both sent and accepted.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
