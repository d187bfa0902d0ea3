package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.jira.issue.IssueManager;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP: on a structure made over REST, the sub-tasks synchronizer (a form naming no sub-task type shown again
 * with its error) puts DES-4 under its parent DES-2; the status roll-up synchronizer (a form without statuses refused)
 * moves DES-2 to the status of its done sub-task; the filter synchronizer (a form that neither adds nor removes refused)
 * adds the saved filter's tasks.
 */
class SubTasksFilterSyncTest {
  /**
   * JUnit makes a fresh directory for each test, so the plugin starts with no structures and no
   * backups from another run.
   */
  @TempDir
  Path home;

  private Launcher launcher;

  @Test
  void subTasksRollupAndFilterSynchronizers() throws Exception {
    // The licence manager is registered empty and filled only once the plugin runs (see below).
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    // Port 0 lets the launcher pick a port. Every URL reads it back through launcher.port(), so
    // none may hard-code one.
    config.port = 0;
    config.seed = Paths.get("src/test/resources/sync-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      // Waits up to 200 × 50 ms = 10 s without asserting. A plugin that is still starting shows up
      // as a failure further on.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      // The licence is set after startup, so the licence state read at startup must be dropped.
      // Clearing the caches first would leave the old state in place.
      licences.setLicense(licence());
      plugin.component(StructureLicenseManagerImpl.class).clearCaches();

      // a structure holding DES-2 (10101), made over REST
      long subTasksId = createStructure("Plan");
      // /forest/update needs the forest's current version. The pattern copies the whole
      // "version":{...} member and assumes it holds no nested braces.
      String spec = "{\"structureId\":" + subTasksId + "}";
      String version = find("(\"version\":\\{[^}]*\\})", forest(spec));
      // Forest rows read depth-first as row:depth:issue. The new row's id here is negative, and
      // the check below expects the server to have put digits in its place.
      String add = "\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10101\",\"under\":0,\"after\":0,\"before\":0}]";
      assertEquals(200, rest("POST", "/forest/update", "{\"spec\":" + spec + "," + version + "," + add + "}").statusCode());

      String page = send("StructureSync.jspa?id=" + subTasksId, null).body();
      // One atl_token is read from the page and sent with every later form in this test, so it has
      // to stay valid for the whole run.
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(page);
      assertTrue(token.find(), page);
      String install = "atl_token=" + token.group(1) + "&create=true&execute=true&sourceOfTruth=jira";

      String subTasks = install + "&id=" + subTasksId + "&synctype=com.almworks.jira.structure:sync-subtasks";
      // Type 99999 is not accepted as a sub-task type. The form comes back with its error instead
      // of the 302 that resync expects.
      HttpResponse<String> noType = send("StructureSync!apply.jspa", subTasks + "&types=99999");
      assertTrue(noType.body().contains("Please select a sub-task issue type."), noType.body());
      resync(send("StructureSync!apply.jspa", subTasks + "&types=10002"), token.group(1));
      // DES-4 (10103) must end up at depth 1, straight after DES-2 at depth 0, with no other rows.
      assertTrue(waitForForest(spec, ":1:10103"), forest(spec));
      assertTrue(find("\"formula\":\"([^\"]*)\"", forest(spec)).matches("\\d+:0:10101,\\d+:1:10103"), forest(spec));

      // status roll-up: DES-2's only sub-task is done, so DES-2 is finished through its workflow
      String rollup = install + "&id=" + subTasksId + "&synctype=com.almworks.jira.structure:sync-status-rollup&projects=*&types=*";
      HttpResponse<String> noStatuses = send("StructureSync!apply.jspa", rollup);
      assertTrue(noStatuses.body().contains("Please select the statuses to roll up."), noStatuses.body());
      // The form is refused without statuses. Each listed status then needs its own
      // transitions-<status> field.
      resync(send("StructureSync!apply.jspa", rollup + "&statuses=1,3&transitions-1=*&transitions-3=*"), token.group(1));
      IssueManager issues = launcher.host().find(IssueManager.class);
      // Waits up to 100 × 100 ms for DES-2 to reach status 3. The assertion after the loop reports
      // the status it ended in.
      for (int i = 0; i < 100 && !"3".equals(issues.getIssueObject(10101L).getStatusObject().getId()); i++) {
        Thread.sleep(100);
      }
      assertEquals("3", issues.getIssueObject(10101L).getStatusObject().getId());

      long filterId = createStructure("Tasks");
      String filter = install + "&id=" + filterId + "&synctype=com.almworks.jira.structure:sync-filter&filtertype=savedFilter&filterid=filter-10100";
      HttpResponse<String> noAction = send("StructureSync!apply.jspa", filter);
      assertTrue(noAction.body().contains("Please select what the synchronizer does."), noAction.body());
      resync(send("StructureSync!apply.jspa", filter + "&add=true"), token.group(1));
      String filterSpec = "{\"structureId\":" + filterId + "}";
      // Waits for DES-10102 to appear at depth 0. The filter then adds its tasks as top-level
      // rows, and the sub-task 10103 may not appear at any depth.
      assertTrue(waitForForest(filterSpec, ":0:10102"), forest(filterSpec));
      String formula = find("\"formula\":\"([^\"]*)\"", forest(filterSpec));
      assertTrue(formula.contains(":0:10100") && formula.contains(":0:10101") && !formula.contains(":10103"), formula);
    } finally {
      launcher.stop();
    }
  }

  /** The installed synchronizer (the page it was created on names it) run once, as a process. */
  private void resync(HttpResponse<String> installed, String token) throws Exception {
    // A created synchronizer answers 302 and names its syncId in the Location header. A missing
    // header makes find fail on an empty string.
    assertEquals(302, installed.statusCode(), installed.body());
    String syncId = find("syncId=(\\d+)", installed.headers().firstValue("Location").orElse(""));
    assertEquals(302, send("StructureResync!apply.jspa", "atl_token=" + token + "&syncId=" + syncId + "&execute=true").statusCode());
  }

  private long createStructure(String name) throws Exception {
    // The new structure's id is the last path segment of Location. With no header, parseLong("")
    // throws.
    String location = rest("POST", "/structure", "{\"name\":\"" + name + "\"}").headers().firstValue("Location").orElse("");
    return Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
  }

  private String forest(String spec) throws Exception {
    // The spec is JSON, so it is URL-encoded into the s parameter.
    return rest("GET", "/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
  }

  private boolean waitForForest(String spec, String row) throws Exception {
    for (int i = 0; i < 100; i++) {
      // find asserts that a formula is present on every poll, so a response without one fails at
      // once rather than being retried.
      if (find("\"formula\":\"([^\"]*)\"", forest(spec)).contains(row)) return true;
      Thread.sleep(100);
    }
    return false;
  }

  /**
   * A null body sends the method with no body, as GET needs. Every call is made as admin.
   */
  private HttpResponse<String> rest(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", auth())
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private HttpResponse<String> send(String action, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/secure/" + action))
      .header("Authorization", auth());
    // With no form the builder stays a GET. With a form it becomes a form-encoded POST.
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String auth() {
    return "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Returns group 1 of the first match. With no match the test fails and shows the whole text.
   */
  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  /**
   * The licence is valid, not an evaluation, and carries no error and no maintenance expiry.
   */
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
