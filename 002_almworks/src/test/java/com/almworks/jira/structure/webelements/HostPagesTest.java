package com.almworks.jira.structure.webelements;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.rest.v2.StructureResourceTest;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Over HTTP: the structure panel on the issue page; a bulk change of selected issues; the framed board. */
class HostPagesTest {
  @TempDir
  Path home;
  private Launcher launcher;

  /**
   * Runs even when a test fails. launcher is null if start threw before the launch.
   */
  @AfterEach
  void stop() throws Exception {
    if (launcher != null) launcher.stop();
  }

  private void start() throws Exception {
    start("seed.json");
  }

  /**
   * Each test picks its seed data file from src/test/resources.
   */
  private void start(String seed) throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources", seed);
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
    StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    // Set once the plug-in runs, then caches cleared so the licence manager sees it; without a
    // licence the plug-in is read-only.
    licences.setLicense(StructureResourceTest.licence());
    plugin.component(StructureLicenseManagerImpl.class).clearCaches();
  }

  // the panel shows once the user has a structure; the issue it is on is in its data
  @Test
  void issuePagePanel() throws Exception {
    start();
    assertFalse(send("/browse/DES-1", null).body().contains("class=\"structure-issue-panel\""));
    assertEquals(201, send("/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").statusCode());
    HttpResponse<String> page = send("/browse/DES-1", null);
    assertTrue(page.body().contains("<div class=\"structure-issue-panel\" data-issue-id=\"10100\" data-issue-key=\"DES-1\""), page.body());
  }

  // the time tracking section of an issue in a structure; a structure the user cannot see is refused
  @Test
  void timeTrackingSection() throws Exception {
    start("seed-timetracking.json");
    // The new structure's id is the last path segment of the Location header.
    String location = send("/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    String structure = location.substring(location.lastIndexOf('/') + 1);
    HttpResponse<String> section = send("/secure/StructureTimeTrackingSection.jspa?structureId=" + structure + "&issueId=10100", null);
    assertEquals(200, section.statusCode(), section.body());
    // An empty structure gives job id 0 and the no-data marker.
    assertTrue(section.body().contains("<div class=\"structure-time-tracking\" data-job-id=\"0\">"), section.body());
    assertTrue(section.body().contains("class=\"no-data\""), section.body());
    // An unknown structure is refused with 403, not 404.
    HttpResponse<String> unknown = send("/secure/StructureTimeTrackingSection.jspa?structureId=999&issueId=10100", null);
    assertEquals(403, unknown.statusCode(), unknown.body());
    // DES-1 (with estimates) in a structure: its totals in seconds, drawn by the host's time tracking graph
    String figures = send("/secure/StructureTimeTrackingSection.jspa?structureId=" + addPlanOfTwoIssues() + "&issueId=10100", null).body();
    // 7200 s is 2 hours of original estimate; 1800 s is 30 minutes spent.
    assertTrue(figures.contains("<dd class=\"original\">7200</dd>") && figures.contains("<dd class=\"spent\">1800</dd>"), figures);
  }

  // the project page shows the structure tab, scoped to the project, once the user has a structure (of two issues);
  // an unknown project is the host's 404
  @Test
  void projectTab() throws Exception {
    start("seed-projecttab.json");
    assertFalse(send("/browse/DES", null).body().contains("class=\"structure-project-tab\""));
    addPlanOfTwoIssues();
    HttpResponse<String> page = send("/browse/DES", null);
    assertTrue(page.body().contains("<div class=\"structure-project-tab\" data-page-type=\"project\" data-config-key=\"project\" "
      + "data-config-cookie=\"st-pt-config\" data-project-key=\"DES\" data-scope-jql=\"project = 10000\">"), page.body());
    assertEquals(404, send("/browse/NOPE", null).statusCode());
  }

  // the component and version pages show the structure tab scoped to the component or fix version, once the user has
  // a structure; a component of another project is the host's 404
  @Test
  void componentAndVersionTabs() throws Exception {
    start("seed-projecttab.json");
    assertFalse(send("/browse/DES/component/10000", null).body().contains("class=\"structure-project-tab\""));
    addPlanOfTwoIssues();
    HttpResponse<String> component = send("/browse/DES/component/10000", null);
    assertTrue(component.body().contains("<div class=\"structure-project-tab\" data-page-type=\"component\" data-config-key=\"component\" "
      + "data-config-cookie=\"\" data-project-key=\"DES\" data-scope-jql=\"component = 10000\">"), component.body());
    HttpResponse<String> version = send("/browse/DES/fixforversion/10010", null);
    assertTrue(version.body().contains("<div class=\"structure-project-tab\" data-page-type=\"version\" data-config-key=\"version\" "
      + "data-config-cookie=\"st-vt-config\" data-project-key=\"DES\" data-scope-jql=\"fixVersion = 10010\">"), version.body());
    assertEquals(404, send("/browse/OPS/component/10000", null).statusCode());
  }

  private String addPlanOfTwoIssues() throws Exception {
    String location = send("/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    String spec = "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";
    String latest = send("/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
    // Cuts from "version":{ to the first '}' after it, which only works while the version object
    // holds no nested object. It is sent back unchanged with the update.
    String version = latest.substring(latest.indexOf("\"version\":{"), latest.indexOf("}", latest.indexOf("\"version\":{")) + 1);
    HttpResponse<String> added = send("/rest/structure/2.0/forest/update", "{\"spec\":" + spec + "," + version
      + ",\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:0:10101\",\"under\":0,\"after\":0,\"before\":0}]}");
    assertEquals(200, added.statusCode(), latest + "\n" + added.body());
    return location.substring(location.lastIndexOf('/') + 1);
  }

  // the board (the top menu's link): no structure yet sends the user to the manage page; ?s= shows that structure, the
  // favourites link the one last opened, a shared perspective its structure; an unknown structure is the board's error
  @Test
  void structureBoard() throws Exception {
    start();
    HttpResponse<String> none = send("/secure/StructureBoard.jspa", null);
    // The client does not follow redirects by default, so the redirect's Location header can be
    // read here.
    assertTrue(none.headers().firstValue("Location").orElse("").endsWith("/secure/ManageStructure.jspa"), none.headers().toString());
    String plan = send("/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    plan = plan.substring(plan.lastIndexOf('/') + 1);
    String backlog = send("/rest/structure/2.0/structure", "{\"name\":\"Backlog\"}").headers().firstValue("Location").orElse("");
    backlog = backlog.substring(backlog.lastIndexOf('/') + 1);
    assertTrue(send("/secure/StructureBoard.jspa?s=" + plan, null).body().contains("data-structure-id=\"" + plan + "\""));
    HttpResponse<String> second = send("/secure/StructureBoard.jspa?s=" + backlog, null);
    assertTrue(second.body().contains("<h1 class=\"structure-name\">Backlog</h1>"), second.body());
    // The favourites link opens the structure opened last, Backlog, not the first one created.
    assertTrue(send("/secure/StructureBoard.jspa?favorites=true", null).body().contains("data-structure-id=\"" + backlog + "\""));
    String shared = send("/rest/structure/1.0/perspective/share", "{\"spec\":{\"structure\":" + plan + "}}").body();
    // Takes the text between "id": and the first comma, which assumes the id is the first field of
    // the answer.
    String perspective = shared.substring(shared.indexOf("\"id\":") + 5, shared.indexOf(','));
    assertTrue(send("/secure/StructureBoard.jspa?p=" + perspective, null).body().contains("data-structure-id=\"" + plan + "\""), shared);
    assertTrue(send("/secure/StructureBoard.jspa?s=999", null).body().contains("Structure #999 is not found."));
  }

  // the board that the wiki's structure macro frames, with the macro's settings, framed only as the security filter
  // allows; an unknown structure is the board's error; anonymous (the frame before its user logs in): the login form
  @Test
  void externalGadgetPage() throws Exception {
    start();
    String plan = send("/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    plan = plan.substring(plan.lastIndexOf('/') + 1);
    // The empty view and filterid arrive as 0 in the page data, and the query decodes to "project
    // = DES".
    String url = "/secure/StructureExternalGadget.jspa?s=" + plan + "&view=&filter=jql&query=project+%3D+DES&filterid=&readonly=true&gadgetid=m7";
    HttpResponse<String> page = send(url, null);
    assertEquals(200, page.statusCode(), page.body());
    assertTrue(page.body().contains("data-structure-id=\"" + plan + "\" data-view=\"0\" data-filter=\"jql\" data-query=\"project = DES\" "
      + "data-filter-id=\"0\" data-readonly=\"true\" data-gadget-id=\"m7\""), page.body());
    // No link service is registered here, so only 'self' may frame the page.
    assertEquals("frame-ancestors 'self'", page.headers().firstValue("Content-Security-Policy").orElse(null));
    assertTrue(send("/secure/StructureExternalGadget.jspa?s=999", null).body().contains("Structure #999 is not found."));
    // Sent without an Authorization header, so the frame gets the login form.
    String anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + url)).build(),
      HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(anonymous.contains("name=\"os_username\""), anonymous);
  }

  // the selected issues reach the host's bulk change in the session; when it ends, the user is back on the page given
  @Test
  void bulkChangeOfSelectedIssues() throws Exception {
    start();
    // The cookie manager keeps the session, which carries the selected issues from one request to
    // the next.
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    HttpResponse<String> none = browser.send(form("/secure/StructureBulkChange.jspa", "issues=x"), HttpResponse.BodyHandlers.ofString());
    // "x" holds no issue id, so nothing is selected.
    assertTrue(none.body().contains("Select at least one issue."), none.body());
    HttpResponse<String> chosen = browser.send(form("/secure/StructureBulkChange.jspa", "issues=10100+10101&homeUrl=/browse/DES-1"),
      HttpResponse.BodyHandlers.ofString());
    assertEquals(302, chosen.statusCode(), chosen.body());
    assertTrue(chosen.headers().firstValue("Location").orElse("").endsWith("/secure/BulkChooseOperation!default.jspa"));
    HttpRequest bulkPage = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/secure/BulkChooseOperation!default.jspa"))
      .header("Authorization", auth()).build();
    assertTrue(browser.send(bulkPage, HttpResponse.BodyHandlers.ofString()).body().contains("<li>DES-1</li><li>DES-2</li>"));
    // An empty form ends the bulk change and returns to the homeUrl given at the start.
    HttpResponse<String> done = browser.send(form("/secure/BulkChooseOperation!default.jspa", ""), HttpResponse.BodyHandlers.ofString());
    assertTrue(done.headers().firstValue("Location").orElse("").endsWith("/browse/DES-1"), done.headers().toString());
  }

  private HttpRequest form(String path, String body) {
    return HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path)).header("Authorization", auth())
      .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
  }

  private static String auth() {
    return "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A JSON body makes a POST; null makes a GET. Each call uses a new client with no cookies, so no
   * session carries over between calls.
   */
  private HttpResponse<String> send(String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
      .header("Authorization", auth());
    if (json != null) request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
