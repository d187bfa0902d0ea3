package com.almworks.structure.gantt.rest;

import com.almworks.structure.gantt.ServedGantt;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static com.almworks.structure.gantt.ServedGantt.find;
import static org.junit.jupiter.api.Assertions.*;

/** The test-data generator over HTTP, both plug-ins started and licensed, behind its dark feature. */
class GenerateResourceTest {
  /**
   * System property that switches the generator on; it is JVM-wide, so stop() clears it after
   * every test.
   */
  private static final String FEATURE = "structure.gantt.generation.enabled";

  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    launcher = ServedGantt.startLicensed(home, "src/test/resources/generate-seed.json");
  }

  @AfterEach
  void stop() throws Exception {
    // Cleared before the launcher stops so the feature cannot stay on for later tests in the same
    // JVM.
    System.clearProperty(FEATURE);
    launcher.stop();
  }

  @Test
  void issuesLinksRowsAndGanttsGenerated() throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Generated\"}").headers().firstValue("Location").orElse("");
    // The new structure's id is the last path segment of Location: ".../structure/7" gives 7. An
    // absent header gives "" and parseLong fails.
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String request = "{\"structureId\":" + structure + ",\"linkTypeIds\":\"200\",\"projectKey\":\"DES\",\"issueTypeId\":\"10001\","
      + "\"createIssues\":true,\"rowsNum\":8,\"linkDensity\":1,\"summaryBase\":\"Task \"}";

    // the dark feature off: the generator is not found
    assertEquals(404, call("POST", "/rest/structure-gantt/1.0/gantt/generate", request).statusCode());

    System.setProperty(FEATURE, "true");
    HttpResponse<String> generated = call("POST", "/rest/structure-gantt/1.0/gantt/generate", request);
    assertEquals(200, generated.statusCode(), generated.body());
    // it runs in the background: the structure's forest fills once it is done
    String spec = URLEncoder.encode("{\"structureId\":" + structure + "}", StandardCharsets.UTF_8);
    String formula = "";
    // Generation finishes in the background: poll at most 100 times, 100 ms apart (about 10 s),
    // until the formula has 8 comma-separated rows. "".split(",") has one element, so the loop
    // always runs at least once.
    for (int i = 0; i < 100 && formula.split(",").length < 8; i++) {
      Thread.sleep(100);
      formula = find("\"formula\":\"([^\"]*)\"", call("GET", "/rest/structure/2.0/forest/latest?s=" + spec, null).body());
    }
    // eight rows of issues, the first at the top level
    assertTrue(formula.matches("\\d+:0:\\d+(,\\d+:\\d+:\\d+){7}"), formula);
    IssueManager issues = launcher.host().get(IssueManager.class);
    assertEquals("Task 8", issues.getIssueByKeyIgnoreCase("DES-8").getSummary());
    IssueLinkManager links = launcher.host().get(IssueLinkManager.class);
    int linked = 0;
    // Outward links of DES-1 to DES-8 are summed; the test pins no pair, only that some link
    // exists.
    for (int n = 1; n <= 8; n++) linked += links.getOutwardLinks(issues.getIssueByKeyIgnoreCase("DES-" + n).getId()).size();
    assertTrue(linked > 0, formula);

    // many structures, each with its main gantt, then all of them deleted
    HttpResponse<String> many = call("POST", "/rest/structure-gantt/1.0/gantt/generate/many?n=2", null);
    assertEquals("2", find("\"created\":\"(\\d+)\"", many.body()));
    // Relies on the two generated structures taking the ids right after `structure`; +2 is the
    // second of them.
    String main = call("GET", "/rest/structure-gantt/1.0/gantt/main/" + (structure + 2), null).body();
    assertEquals("many gantts", find("\"gantt\":\\{[^}]*\"name\":\"([^\"]*)\"", main), main);
    // n=0 removes what the n=2 call created, reporting gantts and structures separately.
    HttpResponse<String> deleted = call("POST", "/rest/structure-gantt/1.0/gantt/generate/many?n=0", null);
    assertEquals("2", find("\"deleted gantts\":\"(\\d+)\"", deleted.body()));
    assertEquals("2", find("\"deleted structures\":\"(\\d+)\"", deleted.body()));

    // without issue creation, a hundred rows asked (the default) of a project of eight issues: eight rows
    location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Existing\"}").headers().firstValue("Location").orElse("");
    long existing = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    assertEquals(200, call("POST", "/rest/structure-gantt/1.0/gantt/generate",
      "{\"structureId\":" + existing + ",\"linkTypeIds\":\"200\",\"projectKey\":\"DES\"}").statusCode());
    spec = URLEncoder.encode("{\"structureId\":" + existing + "}", StandardCharsets.UTF_8);
    formula = "";
    // Same polling as above: at most 10 s for the 8 rows.
    for (int i = 0; i < 100 && formula.split(",").length < 8; i++) {
      Thread.sleep(100);
      formula = find("\"formula\":\"([^\"]*)\"", call("GET", "/rest/structure/2.0/forest/latest?s=" + spec, null).body());
    }
    assertTrue(formula.matches("\\d+:0:\\d+(,\\d+:\\d+:\\d+){7}"), formula);
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return com.almworks.structure.gantt.ServedGantt.call(launcher, method, path, json);
  }
}
