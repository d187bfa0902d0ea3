package com.almworks.jira.structure.workflow;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.rest.v2.StructureResourceTest;
import com.atlassian.jira.issue.IssueManager;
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Over HTTP: the seed's workflow lets an issue be finished only while it is a top-level row of structure 1 (the
 * condition StructureWorkflowChecker with the S-JQL "root"); a status change made in the structure runs the transition
 * through the host, which asks the condition: the root issue is finished, its child is refused and stays open. The
 * reopening is validated by the same checker as a validator (S-JQL "leaf"): the root, which has a child, is refused
 * with the validator's reason and stays done.
 */
class StructureWorkflowCheckerTest {
  @TempDir
  Path home;

  private Launcher launcher;

  /**
   * A null body sends a GET; otherwise the body is POSTed as JSON. Every call is made as admin.
   */
  private HttpResponse<String> call(String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json");
    request = json == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  private String setStatus(long issueId, String status) throws Exception {
    // Both the forest and the items are sent with signature and version 0, and the update must
    // still go through.
    String version = "{\"signature\":0,\"version\":0}";
    return call("/item/update", "{\"forest\":{\"spec\":{\"structureId\":1},\"version\":" + version + "},\"items\":{\"version\":" + version + "},"
      + "\"item\":{\"itemId\":\"com.almworks.jira.structure:type-issue/" + issueId + "\",\"values\":{\"status\":\"" + status + "\"}}}").body();
  }

  /**
   * The steps depend on order. The child is tried while both issues are open, and the reopen needs
   * the root to be Done first.
   */
  @Test
  void onlyATopLevelIssueIsFinished() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/workflow-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      // Waits up to 10 s for startup; the licence is set and the caches cleared only after that.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      licences.setLicense(StructureResourceTest.licence());
      plugin.component(StructureLicenseManagerImpl.class).clearCaches();

      // structure 1: DES-1 with DES-2 under it
      call("/structure", "{\"name\":\"Plan\"}");
      String spec = URLEncoder.encode("{\"structureId\":1}", StandardCharsets.UTF_8);
      String version = find("(\"version\":\\{[^}]*\\})", call("/forest/latest?s=" + spec, null).body());
      // DES-1 (10100) at depth 0 with DES-2 (10101) at depth 1 under it.
      assertEquals(200, call("/forest/update", "{\"spec\":{\"structureId\":1}," + version + ",\"actions\":[{\"action\":\"add\","
        + "\"forest\":\"-1:0:10100,-2:1:10101\",\"under\":0,\"after\":0,\"before\":0}]}").statusCode());

      IssueManager issues = launcher.host().get(IssueManager.class);
      String child = setStatus(10101, "3");
      // The child is not top-level, so the host refuses the transition and DES-2 stays Open.
      assertTrue(child.contains("\"success\":false") && child.contains("not valid for the current state of this issue (DES-2)"), child);
      assertEquals("Open", issues.getIssueObject(10101L).getStatusObject().getName());

      String root = setStatus(10100, "3");
      assertTrue(root.contains("\"success\":true"), root);
      assertEquals("Done", issues.getIssueObject(10100L).getStatusObject().getName());

      String reopen = setStatus(10100, "1");
      // The reopen is refused with the validator's own reason. The root still has a child, so it
      // is not a leaf.
      assertTrue(reopen.contains("Structure does not allow this transition: Only a leaf issue is reopened (structure"), reopen);
      assertEquals("Done", issues.getIssueObject(10100L).getStatusObject().getName());
    } finally {
      launcher.stop();
    }
  }
}
