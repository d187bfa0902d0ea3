package com.almworks.structure.gantt.sandbox;

import com.almworks.structure.gantt.ServedGantt;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.util.UserManager;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * A sandbox's history and merge: a sandbox's changed bar in its history, applied to its issue by the sandbox effector, run
 * through the main plug-in's effector process as the page starts it (preview, then apply); an unknown sandbox refused.
 */
class SandboxMergeTest {
  private static final String GANTT = "com.almworks.structure.gantt";

  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    // The main plug-in's seed: issues 10100 and 10101 and the user "admin" that token() and post()
    // act as.
    launcher = ServedGantt.startLicensed(home, "../002_almworks/src/test/resources/seed.json");
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  @Test
  void sandboxEstimateMergedIntoIssue() throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
    // A forest update must carry the current version, so the "version":{...} object from
    // /forest/latest is copied in as it is.
    assertEquals(200, call("POST", "/rest/structure/2.0/forest/update", "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest)
      + ",\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:0:10101\",\"under\":0,\"after\":0,\"before\":0}]}").statusCode());
    // The chart change addresses a row, not an issue: the row id is the number before ":0:10100"
    // in the formula.
    long row = Long.parseLong(find("\"formula\":\"(\\d+):0:10100", call("GET", "/rest/structure/2.0/forest/latest?s="
      + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body()));
    // the gantt on a configuration with the dialog's defaults (estimates: the original estimate)
    String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", call("GET", "/rest/structure-gantt/1.0/config/meta", null).body());
    String config = find("\"id\":(\\d+)", call("POST", "/rest/structure-gantt/1.0/config", "{\"name\":\"Plan\",\"params\":" + defaults + ",\"overrides\":[]}").body());
    HttpResponse<String> gantt = call("POST", "/rest/structure-gantt/1.0/gantt",
      "{\"structureId\":" + structure + ",\"configId\":" + config + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, gantt.statusCode(), gantt.body());
    long main = Long.parseLong(find("\"id\":(\\d+)", gantt.body()));
    long sandbox = Long.parseLong(call("POST", "/rest/structure-gantt/1.0/sandbox", "{\"ganttId\":" + main + ",\"name\":\"What if\"}").body().trim());

    // the bar of issue 10100 given a 3h estimate in the sandbox, as the chart sends it
    HttpResponse<String> changed = call("POST", "/rest/structure-gantt/1.0/chart/" + sandbox + "/actions",
      "{\"zoneId\":\"UTC\",\"changes\":[{\"type\":\"changeEstimate\",\"rowId\":" + row + ",\"estimate\":" + 3 * 3600_000L + "}]}");
    assertEquals(200, changed.statusCode(), changed.body());
    // The sandbox change alone leaves the issue's original estimate unset; only the merge below
    // writes it.
    assertNull(launcher.host().get(IssueManager.class).getIssueObject(10100L).getOriginalEstimate());
    // the sandbox's history names the change on DES-1's bar
    HttpResponse<String> history = call("POST", "/rest/structure-gantt/1.0/sandboxHistory/" + sandbox, "{}");
    assertTrue(history.body().contains("\"changes\":[{\"type\":\"bar\",\"itemLabel\":{\"summary\":\"Logo\",\"key\":\"DES-1\"}"), history.body());

    // One token serves both forms, apply and applyEffects.
    String token = token();
    String processId = start(token, structure, sandbox);
    assertEquals("CALCULATED", status(processId));
    String preview = preview(processId);
    assertTrue(preview.contains("\"effect\":\"Set the original estimate of DES-1 to 3h\"") && preview.contains("\"errors\":0"), preview);
    post("StructureEffectorProcess!applyEffects.jspa", "atl_token=" + token + "&processId=" + processId);
    // Applying may pause at APPLY_INTERRUPTED; only then is a resume needed before the process
    // reaches COMPLETED.
    if (status(processId).equals("APPLY_INTERRUPTED")) {
      assertEquals(200, call("POST", "/rest/structure/2.0/effectorProcess/" + processId + "/resume", "").statusCode());
    }
    assertEquals("COMPLETED", status(processId));
    IssueManager issues = launcher.host().get(IssueManager.class);
    // The 3h went in as 3 * 3600_000 = 10_800_000 ms; the issue holds it as 10800 seconds.
    assertEquals(10800L, issues.getIssueObject(10100L).getOriginalEstimate());
    // DES-2 (10101) was not changed in the sandbox and must keep its own estimate.
    assertNotEquals(10800L, issues.getIssueObject(10101L).getOriginalEstimate());

    // a sandbox that does not exist: the preview holds the effector's error, nothing to apply
    String unknown = start(token, structure, 999);
    assertEquals("CALCULATED", status(unknown));
    assertTrue(preview(unknown).contains("\"effect\":\"Sandbox 999 does not exist.\",\"isError\":true"), preview(unknown));
  }

  /**
   * Starts the sandbox effector through the same form the page posts, with execute and preview on.
   * The process id comes from the redirect's Location, or from the body when there is no Location.
   */
  private String start(String token, long structure, long sandbox) throws Exception {
    String runParams = "{\"moduleKey\":\"" + GANTT + ":gantt-sandbox-effector\",\"params\":{\"sandboxId\":" + sandbox + "},"
      + "\"forestSpec\":{\"structureId\":" + structure + "}}";
    HttpResponse<String> started = post("StructureEffectorProcess!apply.jspa", "atl_token=" + token + "&execute=true&showPreview=true&runParams="
      + URLEncoder.encode(runParams, StandardCharsets.UTF_8));
    return find("processId=(\\d+)", started.headers().firstValue("Location").orElse(started.body()));
  }

  private String preview(String processId) throws Exception {
    return call("POST", "/rest/structure/2.0/effectorProcess/" + processId + "/preview", "{\"maxResults\":10}").body();
  }

  /** The form's token, as the page gives it to the administrator. */
  private String token() {
    JiraAuthenticationContext context = launcher.host().get(JiraAuthenticationContext.class);
    // The token is made for admin, the user post() authenticates as. The logged-in user is reset
    // in finally so later host calls do not run as admin.
    context.setLoggedInUser(launcher.host().get(UserManager.class).getUserByName("admin"));
    try {
      return launcher.host().get(XsrfTokenGenerator.class).generateToken(null);
    } finally {
      context.setLoggedInUser(null);
    }
  }

  /**
   * Polls at most 200 times, 100 ms apart (about 20 s), while the status is still transient. It
   * returns the last status read even if that is still transient, so callers' equality checks fail
   * on a timeout.
   */
  private String status(String processId) throws Exception {
    String status = "";
    for (int i = 0; i < 200; i++) {
      status = find("\"status\":\"([A-Z_]+)\"", call("GET", "/rest/structure/2.0/effectorProcess/" + processId + "/status", null).body());
      if (!status.endsWith("ING") && !Set.of("PENDING", "QUEUED", "IN_PROGRESS").contains(status)) break;
      Thread.sleep(100);
    }
    return status;
  }

  private HttpResponse<String> post(String action, String form) throws Exception {
    // Form actions live under /secure and take URL-encoded fields, not JSON; Basic auth as admin.
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/secure/" + action))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form)).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
