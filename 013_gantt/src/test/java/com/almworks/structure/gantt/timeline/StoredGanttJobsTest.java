package com.almworks.structure.gantt.timeline;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.structure.gantt.ServedGantt;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import launcher.Launcher;
import launcher.jira.HostUserAnonymization;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.licence;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * Jobs on a stored gantt, both plug-ins started and licensed: the chart's timeline markers over HTTP, the
 * host's user key change reaching the add-on's stored gantts.
 */
class StoredGanttJobsTest {
  @TempDir
  Path home;

  private Launcher launcher;
  private long gantt;

  @BeforeEach
  void ganttOfAStructure() throws Exception {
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
    // Cleared after the licence is set, so the main plug-in reads the new licence rather than what
    // it cached at start.
    launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLicenseManagerImpl.class).clearCaches();
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt",
      "{\"structureId\":" + structure + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    // The first "id" in the response body is taken as the gantt's id.
    gantt = Long.parseLong(find("\"id\":(\\d+)", created.body()));
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  @Test
  void timelineMarkers() throws Exception {
    String markers = "/rest/structure-gantt/1.0/customMarkers/";
    // Dates are written as year, month, day digits, like the gantt's startDateId.
    HttpResponse<String> update = call("POST", markers + "update/" + gantt,
      "{\"created\":[{\"date\":20260110,\"name\":\"Release\"},{\"date\":20260120,\"name\":\"Demo\",\"colorId\":2}]}");
    assertEquals(200, update.statusCode(), update.body());
    String list = call("GET", markers + "list/" + gantt, null).body();
    assertTrue(list.contains("\"name\":\"Release\"") && list.contains("\"date\":20260120"), list);
    // a date that is no date is refused; a gantt that does not exist is not found
    assertEquals(400, call("POST", markers + "update/" + gantt, "{\"created\":[{\"date\":20261340,\"name\":\"X\"}]}").statusCode());
    // No gantt 999 exists in a fresh home.
    assertEquals(404, call("GET", markers + "list/999", null).statusCode());
  }

  @Test
  void userKeyChangeMovesTheGanttsOfTheUser() throws Exception {
    HostUserAnonymization anonymization = launcher.host().get(HostUserAnonymization.class);
    // admin created the gantt in the setup, so exactly one entity is affected; after the change,
    // the reverse lookup from ada must find that same one.
    assertEquals(1, anonymization.affectedByKeyChange("admin", "ada").size());
    assertTrue(anonymization.changeKey("admin", "ada").stream().allMatch(ServiceResult::isValid));
    assertEquals(1, anonymization.affectedByKeyChange("ada", "admin").size());
    // a user who created no gantt: nothing affected
    assertEquals(0, anonymization.affectedByKeyChange("alice", "alicia").size());
    // a sandbox follows its creator's new key too, though no user is signed in while the host changes it
    assertEquals(200, call("POST", "/rest/structure-gantt/1.0/sandbox", "{\"ganttId\":" + gantt + ",\"name\":\"What if\",\"description\":\"\"}").statusCode());
    assertTrue(anonymization.changeKey("admin", "root").stream().allMatch(ServiceResult::isValid));
    // Only checks that the sandbox's entry is present, by its description key, not the size of the
    // list.
    assertTrue(anonymization.affectedByKeyChange("root", "admin").stream().anyMatch(e -> "Sandbox What if".equals(e.getDescriptionKey())));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
