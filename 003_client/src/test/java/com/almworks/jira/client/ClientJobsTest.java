package com.almworks.jira.client;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import launcher.Launcher;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The companion's jobs, run as a browser (or the desktop client) would against the plug-in started in the host launcher. */
class ClientJobsTest {
  private static final String REST = "/rest/jiraclient/1.0";
  private static final String SCRIPT = "/download/resources/com.almworks.jira.plugin.jiraclient:use-jira-client-message/welcome-message.js";

  @TempDir
  Path dir;

  private Launcher launcher;
  private final InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
  /**
   * Redirects are never followed, so the tests can assert the 302 status and Location header
   * themselves, as c4 does.
   */
  private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

  /**
   * Projects DES and OPS (alice and admin may browse them) and HID (admin only); DES and HID use a scheme
   * with a create screen for issue type 10001, OPS the default scheme; screen 1 is shared.
   */
  @BeforeEach
  void start() throws Exception {
    // The seed is written with single quotes and turned into JSON by swapping every apostrophe for
    // a double quote, so no seed value may contain an apostrophe.
    Files.writeString(dir.resolve("seed.json"), ("{'users': [{'name': 'admin', 'password': 'pw', 'admin': true},"
      + " {'name': 'alice', 'password': 'pw'}, {'name': 'bob', 'password': 'pw'}],"
      + " 'projects': [{'id': 10000, 'key': 'DES', 'name': 'Design', 'issueTypeScreenScheme': 2,"
      + "   'permissions': {'BROWSE_PROJECTS': ['admin', 'alice']}},"
      + "  {'id': 10001, 'key': 'OPS', 'name': 'Operations', 'permissions': {'BROWSE_PROJECTS': ['admin', 'alice']}},"
      + "  {'id': 10002, 'key': 'HID', 'name': 'Hidden', 'issueTypeScreenScheme': 2, 'permissions': {'BROWSE_PROJECTS': ['admin']}}],"
      + " 'issues': [{'key': 'DES-1', 'summary': 'Logo'}],"
      + " 'screens': [{'id': 1, 'name': 'Default Screen', 'tabs': [{'id': 11, 'name': 'Field Tab', 'fields': ['summary', 'description']}]},"
      + "  {'id': 2, 'name': 'Create Screen', 'tabs': [{'id': 21, 'name': 'Field Tab', 'fields': ['summary']},"
      + "   {'id': 22, 'name': 'More', 'fields': ['duedate']}]}],"
      + " 'fieldScreenSchemes': [{'id': 1, 'screens': {'default': 1}},"
      + "  {'id': 2, 'screens': {'default': 1, 'admin.issue.operations.create': 2}}],"
      + " 'issueTypeScreenSchemes': [{'id': 1, 'schemes': {'default': 1}}, {'id': 2, 'schemes': {'default': 1, '10001': 2}}]}")
      .replace('\'', '"'));
    Launcher.Config config = new Launcher.Config();
    // Port 0 lets the launcher bind any free port; requests read the bound one from
    // launcher.port().
    config.port = 0;
    config.seed = dir.resolve("seed.json");
    config.home = dir.resolve("home");
    // The plug-in is loaded from the compiled classes, so it must be built before these tests run.
    config.plugins.add(Paths.get("target/classes"));
    // The in-memory manager holds no licence until a test sets one, which is why c2 first sees
    // NO_LICENSE.
    config.services.register(PluginLicenseManager.class, licences);
    launcher = Launcher.start(config);
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  private HttpResponse<String> send(String method, String path, String user) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
      .method(method, HttpRequest.BodyPublishers.noBody()).header("Accept", "application/json");
    if (user != null) {
      // Every seeded user has the password "pw"; a null user sends no header and the request is
      // anonymous.
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
    }
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private JsonNode json(String path, String user) throws Exception {
    HttpResponse<String> response = send("GET", path, user);
    // The body is the failure message, so a wrong status shows what the server answered.
    assertEquals(200, response.statusCode(), response.body());
    return new ObjectMapper().readTree(response.body());
  }

  /** A licence as the plug-in manager would hold it after an administrator entered it (the test's own call). */
  private static PluginLicense licence(LicenseError error) {
    // A fixed expiry, so c2 can compare the reported expiration with this DateTime's millis.
    return licence(error, new DateTime(2030, 1, 1, 0, 0));
  }

  private static PluginLicense licence(LicenseError error, DateTime expiry) {
    return new PluginLicense() {
      public String getDescription() { return "Commercial, 10 users"; }
      // Valid exactly when no error is given; the error is also reported through getError().
      public boolean isValid() { return error == null; }
      public boolean isEvaluation() { return false; }
      public Option<LicenseError> getError() { return error == null ? Option.none() : Option.some(error); }
      public Option<DateTime> getExpiryDate() { return Option.some(expiry); }
      public Option<DateTime> getMaintenanceExpiryDate() { return Option.none(); }
    };
  }

  @Test
  void c1WelcomeBannerShownDismissedAndGone() throws Exception {
    licences.setLicense(licence(null));
    assertTrue(send("GET", "/browse/DES-1", "alice").body().contains(SCRIPT));
    assertEquals(200, send("GET", SCRIPT, "alice").statusCode());
    assertEquals("This server works with the desktop client (companion plug-in 1.0, server 9.12.0).",
      json(REST + "/message", "alice").path("message").asText());

    // Dismissal is per user: afterwards alice's page drops the script, admin's still has it.
    assertEquals(200, send("DELETE", REST + "/message", "alice").statusCode());
    assertTrue(json(REST + "/message", "alice").path("message").isNull());
    assertFalse(send("GET", "/browse/DES-1", "alice").body().contains(SCRIPT));
    // The query parameter and debug=true both bring the message back after dismissal; anonymous
    // callers get 403.
    assertTrue(send("GET", "/browse/DES-1?showJCPLWelcomeMessage=true", "alice").body().contains(SCRIPT));
    assertFalse(json(REST + "/message?debug=true", "alice").path("message").isNull());
    assertTrue(send("GET", "/browse/DES-1", "admin").body().contains(SCRIPT));
    assertEquals(403, send("GET", REST + "/message", null).statusCode());
  }

  @Test
  void c2LicenceInfoIsSignedFromTheLicenceStore() throws Exception {
    // The timestamp comes back as ts and is part of what is signed: 1000 and 1001 give different
    // signatures.
    JsonNode none = json(REST + "/licenseInfo?timestamp=1000", null);
    assertEquals("NO_LICENSE", none.path("status").asText());
    assertEquals(1000, none.path("ts").asLong());
    // The signature is Base64 of exactly 32 bytes.
    assertEquals(32, Base64.getDecoder().decode(none.path("sign").asText()).length);
    assertNotEquals(none.path("sign"), json(REST + "/licenseInfo?timestamp=1001", null).path("sign"));

    licences.setLicense(licence(LicenseError.EXPIRED));
    JsonNode expired = json(REST + "/licenseInfo?timestamp=1000", null);
    assertEquals("EXPIRED", expired.path("status").asText());
    assertEquals("Commercial, 10 users", expired.path("description").asText());
    assertEquals(new DateTime(2030, 1, 1, 0, 0).getMillis(), expired.path("expiration").asLong());
    assertNotEquals(none.path("sign"), expired.path("sign"));
    assertFalse(expired.path("nearlyExpired").asBoolean());

    // Expiry three days ahead, against the real clock, counts as nearly expired; the far expiry
    // above does not.
    licences.setLicense(licence(null, DateTime.now().plusDays(3)));
    JsonNode nearly = json(REST + "/licenseInfo?timestamp=1000", null);
    assertEquals("VALID", nearly.path("status").asText());
    assertTrue(nearly.path("nearlyExpired").asBoolean());
  }

  @Test
  void c3ScreenConfigurationOfTwoProjects() throws Exception {
    // alice may not browse HID, so only DES and OPS are listed, in id order.
    JsonNode all = json(REST + "/screenConfig", "alice");
    assertEquals(1, all.path("version").asInt());
    List<Long> projects = new ArrayList<>();
    all.path("configs").forEach(p -> projects.add(p.path("id").asLong()));
    assertEquals(List.of(10000L, 10001L), projects);
    JsonNode des = all.path("configs").get(0).path("types");
    // The entry with an empty id is the scheme's default; 10001 is the issue type with its own
    // create screen.
    assertEquals("", des.get(0).path("id").asText());
    assertEquals("10001", des.get(1).path("id").asText());
    JsonNode create = des.get(1).path("items").get(1);
    assertEquals(2, create.path("screenId").asLong());
    assertEquals("admin.issue.operations.create", create.path("opName").asText());
    // Only screens 1 and 2 are used by the listed projects.
    assertEquals(2, all.path("screens").size());

    // Requesting HID, which alice cannot browse, drops it silently, and screens hold only those
    // used by OPS.
    JsonNode ops = json(REST + "/screenConfig?project=10001&project=10002", "alice");
    assertEquals(1, ops.path("configs").size());
    JsonNode screens = ops.path("screens");
    assertEquals(1, screens.size());
    assertEquals("Default Screen", screens.get(0).path("name").asText());
    assertEquals("description", screens.get(0).path("tabs").get(0).path("fields").get(1).path("id").asText());
    // Without a user this endpoint answers 400, not 403 as /message does.
    assertEquals(400, send("GET", REST + "/screenConfig", null).statusCode());
  }

  @Test
  void c4AdminPageForAnAdminAndARedirectForOthers() throws Exception {
    HttpResponse<String> page = send("GET", "/secure/admin/JIRAClientAdmin.jspa", "admin");
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("No licence."), page.body());
    assertTrue(page.body().contains("../plugins/servlet/upm?fragment=manage/com.almworks.jira.plugin.jiraclient"));

    HttpResponse<String> other = send("GET", "/secure/admin/JIRAClientAdmin.jspa", "bob");
    // A non-admin is sent to login with the page path URL-encoded as os_destination.
    assertEquals(302, other.statusCode());
    assertTrue(other.headers().firstValue("Location").orElse("")
      .endsWith("/login.jsp?os_destination=%2Fsecure%2Fadmin%2FJIRAClientAdmin.jspa"));

    // the page shows the download link (its panel, location jiraclient.admin); its link is in the plug-in manager's section
    assertTrue(page.body().contains("Desktop client download: companion plug-in 1.0, server 9.12.0"), page.body());
    assertTrue(send("GET", "/launcher/location/admin_plugins_menu/upm_section", "admin").body().contains("/secure/JIRAClientAdmin.jspa"));
    assertFalse(send("GET", "/launcher/location/system.admin/globalsettings", "admin").body().contains("/secure/JIRAClientAdmin.jspa"));
    // an older host (before 4.4): the link in its settings section, the page with the download link for that host
    launcher.host().get(ApplicationProperties.class).setString("jira.version", "4.3.0");
    assertFalse(send("GET", "/launcher/location/admin_plugins_menu/upm_section", "admin").body().contains("/secure/JIRAClientAdmin.jspa"));
    assertTrue(send("GET", "/launcher/location/system.admin/globalsettings", "admin").body().contains("href=\"/secure/JIRAClientAdmin.jspa\""));
    assertTrue(send("GET", "/secure/JIRAClientAdmin.jspa", "admin").body().contains("Desktop client download: companion plug-in 1.0, server 4.3.0"));
  }
}
