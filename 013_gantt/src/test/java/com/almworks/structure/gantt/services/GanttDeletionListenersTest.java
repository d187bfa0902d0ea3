package com.almworks.structure.gantt.services;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.leveling.LevelingDelayIO;
import com.almworks.structure.gantt.storage.entity.ResourceLevelingDelaysAO;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import launcher.Launcher;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

import static org.junit.jupiter.api.Assertions.*;

/**
 * G19 deletion listeners: a structure deleted over REST (the main plug-in's StructureDeletedEvent) takes its gantt with
 * it, and the gantt's deletion its leveling delays; an unknown structure's deletion refused, the other gantt kept.
 */
class GanttDeletionListenersTest {
  private static final String GANTT = "com.almworks.structure.gantt";

  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.home = home;
    config.seed = Paths.get("../002_almworks/src/test/resources/seed.json");
    config.services.register(PluginLicenseManager.class, licences);
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    licences.setLicense(licence());
    launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLicenseManagerImpl.class).clearCaches();
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  @Test
  void structureDeletedRemovesItsGantt() throws Exception {
    long first = structure("Plan"), second = structure("Other");
    long gantt = gantt(first), kept = gantt(second);
    AOHelper ao = launcher.plugins().getPlugin(GANTT).component(AOHelper.class);
    new LevelingDelayIO(gantt, ao).update(bean -> bean.getDelays().put("a:1", 3600_000L));
    assertNotNull(ao.get(ResourceLevelingDelaysAO.class, gantt));

    assertEquals(404, call("DELETE", "/rest/structure/2.0/structure/999", null).statusCode());
    assertEquals(200, call("DELETE", "/rest/structure/2.0/structure/" + first, null).statusCode());

    GanttManager gantts = launcher.plugins().getPlugin(GANTT).component(GanttManager.class);
    assertFalse(gantts.getGantt(gantt).isPresent());
    assertNull(ao.get(ResourceLevelingDelaysAO.class, gantt));
    assertTrue(gantts.getMainGantt(second).isPresent());
    assertEquals(kept, gantts.getMainGantt(second).get().getId());
  }

  private long structure(String name) throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"" + name + "\"}").headers().firstValue("Location").orElse("");
    return Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
  }

  private long gantt(long structure) throws Exception {
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt",
      "{\"structureId\":" + structure + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    return Long.parseLong(find("\"id\":(\\d+)", created.body()));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  private static PluginLicense licence() {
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
