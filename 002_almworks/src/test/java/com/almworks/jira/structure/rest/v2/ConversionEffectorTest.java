package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.util.UserManager;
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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP: the conversion effector turns a structure's two planning tasks into issues in their rows (the
 * child of one moved under its issue), and the undo turns the issues back into planning tasks; the effector over a
 * query's forest gives its error in the preview. Seed: DES-1 (10100), DES-2; the new issues are numbered from 10102.
 */
class ConversionEffectorTest {
  /**
   * The zero version sent for the items of a created task.
   */
  private static final String VERSION = "{\"signature\":0,\"version\":0}";
  private static final String TASK = "com.almworks.jira.structure:type-planning-task";

  @TempDir
  Path home;

  private Launcher launcher;

  private HttpResponse<String> call(String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json");
    // A null body makes a GET. Anything else, even "", is POSTed.
    request = json == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * A form post to a /secure action. The caller must pass the XSRF token as atl_token.
   */
  private HttpResponse<String> post(String action, String form) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/secure/" + action))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form)).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  private String latest(long structureId) throws Exception {
    return call("/forest/latest?s=" + URLEncoder.encode("{\"structureId\":" + structureId + "}", StandardCharsets.UTF_8), null).body();
  }

  private String version(long structureId) throws Exception {
    return find("(\"version\":\\{[^}]*\\})", latest(structureId));
  }

  private String createTask(long structureId, String summary) throws Exception {
    String body = call("/item/create", "{\"forest\":{\"spec\":{\"structureId\":" + structureId + "}," + version(structureId) + "},"
      + "\"items\":{\"version\":" + VERSION + "},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,\"parameters\":{\"0:CreateAnyway\":true},"
      + "\"item\":{\"type\":\"" + TASK + "\",\"values\":{\"summary\":\"" + summary + "\",\"params\":{\"project\":10000,\"issuetype\":\"10001\"}}}}").body();
    // The task's id is the number after "<TASK>/" in the created item id.
    return find("\"itemId\":\"" + TASK + "/(\\d+)\"", body);
  }

  /**
   * Polls every 100 ms, for at most 200 tries (20 s), until the status is neither an "-ING" one
   * nor queued or in progress. If the process never settles, the last status seen is returned
   * without failing.
   */
  private String status(String processId) throws Exception {
    String status = "";
    for (int i = 0; i < 200; i++) {
      status = find("\"status\":\"([A-Z_]+)\"", call("/effectorProcess/" + processId + "/status", null).body());
      if (!status.endsWith("ING") && !Set.of("PENDING", "QUEUED", "IN_PROGRESS").contains(status)) break;
      Thread.sleep(100);
    }
    return status;
  }

  /**
   * With showPreview the process stops after calculating. Its id is read from the redirect's
   * Location.
   */
  private String start(String token, long structureId) throws Exception {
    String runParams = "{\"moduleKey\":\"com.almworks.jira.structure:effector-conversion\",\"params\":{},\"forestSpec\":{\"structureId\":"
      + structureId + "}}";
    HttpResponse<String> started = post("StructureEffectorProcess!apply.jspa", "atl_token=" + token + "&execute=true&showPreview=true&runParams="
      + URLEncoder.encode(runParams, StandardCharsets.UTF_8));
    return find("processId=(\\d+)", started.headers().firstValue("Location").orElse(""));
  }

  /**
   * An interrupted apply is resumed once. After that the process must have completed.
   */
  private void apply(String token, String processId) throws Exception {
    post("StructureEffectorProcess!applyEffects.jspa", "atl_token=" + token + "&processId=" + processId);
    if (status(processId).equals("APPLY_INTERRUPTED")) {
      assertEquals(200, call("/effectorProcess/" + processId + "/resume", "").statusCode());
    }
    assertEquals("COMPLETED", status(processId));
  }

  @Test
  void planningTasksConvertedToIssuesAndBack() throws Exception {
    // the effector apply job runs every 200 ms (2 s by default)
    System.setProperty("structure.effector.apply.interval", "200");
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/conversion-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      licences.setLicense(StructureResourceTest.licence());
      plugin.component(StructureLicenseManagerImpl.class).clearCaches();
      // The token is generated with admin logged in on this thread.
      JiraAuthenticationContext context = launcher.host().get(JiraAuthenticationContext.class);
      context.setLoggedInUser(launcher.host().get(UserManager.class).getUserByName("admin"));
      String token;
      try {
        token = launcher.host().get(XsrfTokenGenerator.class).generateToken(null);
      } finally {
        // The user is logged out again in the finally block, so later host calls on this thread do
        // not run as admin.
        context.setLoggedInUser(null);
      }
      assertEquals(200, call("/configuration/projects/add", "[10000]").statusCode());
      String location = call("/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
      long plan = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
      String site = createTask(plan, "Plan the site");
      createTask(plan, "Plan the logo");
      // DES-1 under the site's task
      String siteRow = find("(\\d+):0:1/" + site + "\\b", latest(plan));
      assertEquals(200, call("/forest/update", "{\"spec\":{\"structureId\":" + plan + "}," + version(plan)
        + ",\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10100\",\"under\":" + siteRow + ",\"after\":0,\"before\":0}]}").statusCode());

      String processId = start(token, plan);
      // Because of showPreview, the process waits at CALCULATED instead of applying.
      assertEquals("CALCULATED", status(processId));
      String preview = call("/effectorProcess/" + processId + "/preview", "{\"maxResults\":10}").body();
      // One effect per task: two effects, none failing.
      assertTrue(preview.contains("\"total\":2,\"errors\":0") && preview.contains("Convert planning task"), preview);
      apply(token, processId);
      // each task's row now holds its new issue (DES-3, DES-4), DES-1 under the site's issue; the tasks are deleted
      IssueManager issues = launcher.host().get(IssueManager.class);
      String converted = find("\"formula\":\"([^\"]*)\"", latest(plan));
      // The new issues are 10102 and 10103, in either order. DES-1 stays at depth 1 under one of
      // them.
      assertTrue(converted.matches("\\d+:0:1010[23],\\d+:0:1010[23],\\d+:1:10100"), converted);
      // The site's issue is the top-level row directly followed by DES-1.
      String siteIssue = find("\\d+:0:(\\d+),\\d+:1:10100", converted);
      assertEquals("Plan the site", issues.getIssueObject(Long.parseLong(siteIssue)).getSummary());
      assertEquals(10000L, issues.getIssueObject(Long.parseLong(siteIssue)).getProjectObject().getId());
      // The converted task itself is gone.
      assertEquals(404, call("/genericItem/details/" + TASK + "/" + site, null).statusCode());

      // undone: the issues back into planning tasks (new ones) in their rows, the issues deleted
      String undo = call("/effectorProcess/" + processId + "/undo", "").body();
      assertEquals("COMPLETED", status(undo));
      String undone = find("\"formula\":\"([^\"]*)\"", latest(plan));
      assertTrue(undone.matches("\\d+:0:1/\\d+,\\d+:0:1/\\d+,\\d+:1:10100"), undone);
      assertTrue(issues.getIssueObject(10102L) == null && issues.getIssueObject(10103L) == null);
      // the site's issue back as a task: its summary, project and issue type read from the issue
      String siteTask = find("\\d+:0:1/(\\d+),\\d+:1:10100", undone);
      GenericItem task = plugin.component(GenericItemManager.class).getItem(ItemIdentity.longId(TASK, Long.parseLong(siteTask)));
      assertEquals("Plan the site", task.getName());
      // Pulls the project's digits out of the parameters' string form.
      assertEquals("10000", String.valueOf(task.getParameters()).replaceAll(".*project\\W+(\\d+).*", "$1"));

      // the effector over a forest of a query, not of a structure: its error in the preview
      String runParams = "{\"moduleKey\":\"com.almworks.jira.structure:effector-conversion\",\"params\":{},"
        + "\"forestSpec\":{\"sQuery\":{\"type\":\"jql\",\"query\":\"project = DES\"}}}";
      HttpResponse<String> query = post("StructureEffectorProcess!apply.jspa", "atl_token=" + token + "&execute=true&showPreview=true&runParams="
        + URLEncoder.encode(runParams, StandardCharsets.UTF_8));
      String failed = find("processId=(\\d+)", query.headers().firstValue("Location").orElse(""));
      // Only waits for the process. Its failure is checked in the preview: one effect, and it is
      // an error.
      status(failed);
      String errors = call("/effectorProcess/" + failed + "/preview", "{\"maxResults\":10}").body();
      assertTrue(errors.contains("Items can be converted only in a structure.") && errors.contains("\"total\":1,\"errors\":1"), errors);
    } finally {
      launcher.stop();
    }
  }
}
