package com.almworks.jira.structure.webwork;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin pages over HTTP: the structures' defaults and enabled projects and the global default views. */
class AdminPagesTest {
  @TempDir
  Path home;
  private Launcher launcher;

  /**
   * Starts the host with a valid, non-evaluation licence and returns the base URL ending in
   * /secure/. It waits up to 200 × 50 ms = 10 s for the plug-in to run and does not fail if it
   * never does; the requests that follow fail instead.
   */
  private String start() throws Exception {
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
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    StructureLifecycle lifecycle = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLifecycle.class);
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    return "http://localhost:" + launcher.port() + "/secure/";
  }

  /**
   * The launcher is null if start() threw before assigning it, hence the check.
   */
  @AfterEach
  void stop() throws Exception {
    if (launcher != null) launcher.stop();
  }

  @Test
  void defaultGenerationTimeLimitWithinBounds() throws Exception {
    String base = start();
    HttpResponse<String> page = send("admin", base + "admin/StructureDefaults.jspa", null);
    assertTrue(page.body().contains("<dd id=\"generation-limit\">30</dd>"), page.body());
    // The atl_token read from the form is sent back with every apply below.
    String token = token(page.body());
    HttpResponse<String> tooLong = send("admin", base + "admin/StructureDefaults!apply.jspa",
      "atl_token=" + token + "&selectAutomationDefaults=true&execute=true&generationTimeDefaultLimit=9999");
    // An out-of-range limit (9999) shows the page again with the error, while 120 is accepted with
    // a 302 redirect.
    assertTrue(tooLong.body().contains("The time limit must be from "), tooLong.body());
    assertEquals(302, send("admin", base + "admin/StructureDefaults!apply.jspa",
      "atl_token=" + token + "&selectAutomationDefaults=true&execute=true&generationTimeDefaultLimit=120").statusCode());
    assertTrue(send("admin", base + "admin/StructureDefaults.jspa", null).body().contains("<dd id=\"generation-limit\">120</dd>"));
    // Only administrators reach the page; alice gets 403.
    assertEquals(403, send("alice", base + "admin/StructureDefaults.jspa", null).statusCode());
  }

  @Test
  void globalDefaultViews() throws Exception {
    String base = start();
    HttpResponse<String> page = send("admin", base + "StructureViews.jspa?id=0", null);
    assertEquals(200, page.statusCode(), page.body());
    String token = token(page.body());
    // A sequence with a non-numeric entry is refused with this message, and nothing is saved.
    assertTrue(send("admin", base + "StructureViews!apply.jspa", "atl_token=" + token + "&execute=true&id=0&view-sequence=3,x")
      .body().contains("View #0 is not found."));
    assertEquals(302, send("admin", base + "StructureViews!apply.jspa", "atl_token=" + token + "&execute=true&id=0&view-sequence=3,1").statusCode());
    String after = send("admin", base + "StructureViews.jspa?id=0", null).body();
    // The views keep the order they were sent in, 3 before 1. The match is on the exact markup,
    // newlines included.
    assertTrue(after.contains("<ol class=\"default-views\">\n<li data-view-id=\"3\"></li>\n<li data-view-id=\"1\"></li>\n</ol>"), after);
    assertEquals(403, send("alice", base + "StructureViews.jspa?id=0", null).statusCode());
  }

  /**
   * Fails the test when the page carries no atl_token field.
   */
  private static String token(String page) {
    Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(page);
    assertTrue(token.find(), page);
    return token.group(1);
  }

  // the projects the plug-in is enabled in and its permissions (ConfigurationResource, administrators only): an
  // unknown project refused; a permission taken away holds at once
  @Test
  void pickedProjectsAndPermissionsForAdministratorsOnly() throws Exception {
    // Turns ".../secure/" into the configuration projects endpoint under the same host and port.
    String rest = start().replace("/secure/", "/rest/structure/2.0/configuration/projects");
    assertEquals(403, send("alice", rest, null).statusCode());
    // An unknown project id is refused with 400, while project 10000 is accepted.
    assertEquals(400, json("admin", rest + "/add", "[99999]").statusCode());
    assertTrue(json("admin", rest + "/add", "[10000]").statusCode() < 300);
    HttpResponse<String> projects = json("admin", rest, null);
    assertTrue(projects.body().contains("\"pickedProjectIds\":[10000]"), projects.body());

    String structures = rest.replace("configuration/projects", "structure");
    assertEquals(201, json("alice", structures, "{\"name\":\"Mine\"}").statusCode());
    // An empty subject list with allowedForAnyone false takes creation away from everyone but
    // administrators. alice's next create is refused at once, with no restart.
    assertTrue(json("admin", "PUT", rest.replace("projects", "permissions/create-structure"), "{\"allowedForAnyone\":false,\"subjects\":[]}").statusCode() < 300);
    assertEquals(403, json("alice", structures, "{\"name\":\"Mine again\"}").statusCode());
  }

  /**
   * With a body the method is POST; with a null body the request goes out as a GET.
   */
  private static HttpResponse<String> json(String user, String url, String body) throws Exception {
    return json(user, "POST", url, body);
  }

  /**
   * Without a body the builder keeps its default GET and the method argument is ignored, so a PUT
   * or POST needs a body. Content-Type is sent only with one.
   */
  private static HttpResponse<String> json(String user, String method, String url, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json")
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
    if (body != null) request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * A form POST when a form is given, otherwise a GET, authenticated as user:user.
   */
  private static HttpResponse<String> send(String user, String url, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
