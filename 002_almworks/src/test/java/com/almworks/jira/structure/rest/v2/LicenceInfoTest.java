package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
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
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Over HTTP: the licence an administrator sees (none in the launcher, then the one the test puts in the host's
 * store), the licence page (a blank licence text refused), and the version popup (refused to an anonymous caller while the plug-in is not open to anonymous users).
 */
public class LicenceInfoTest {
  @TempDir
  Path home;

  @Test
  void licenceAndVersionInfo() throws Exception {
    // Registered before start and left empty at first, so the licence resource reports "disabled"
    // and the popup reports unlicensed.
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      HttpResponse<String> none = get(launcher, "admin", "/rest/structure/1.0/config/license");
      assertEquals(200, none.statusCode(), none.body());
      assertTrue(none.body().contains("\"type\":\"disabled\""), none.body());
      assertTrue(get(launcher, "admin", "/rest/structure/2.0/info-popup").body().contains("\"structureLicense\":{\"licenseSEN\":null,\"unlicensed\":true}"));

      licences.setLicense(licence());
      // Without clearing the plug-in's caches, the new licence would not show in the answers
      // below.
      plugin.component(StructureLicenseManagerImpl.class).clearCaches();
      String licensed = get(launcher, "admin", "/rest/structure/1.0/config/license").body();
      assertTrue(licensed.contains("\"marketplaceLicense\":true") && !licensed.contains("disabled"), licensed);
      HttpResponse<String> popup = get(launcher, "admin", "/rest/structure/2.0/info-popup");
      assertTrue(popup.body().contains("{\"licenseSEN\":\"SEN-100\",\"unlicensed\":false}") && popup.body().contains("\"structureVersion\":\"1.0\""), popup.body());
      // the licence page: the licence the host holds; a blank licence text refused; administrators only
      HttpResponse<String> page = get(launcher, "admin", "/secure/admin/StructureLicenseDetails.jspa");
      assertTrue(page.body().contains("<dd id=\"licensed\">true</dd>") && page.body().contains("<dd id=\"marketplace\">true</dd>"), page.body());
      // The apply form is posted with the atl_token from the page just rendered.
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(page.body());
      assertTrue(token.find());
      HttpRequest blank = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/secure/admin/StructureLicenseDetails!apply.jspa"))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("atl_token=" + token.group(1) + "&execute=true&updatedLicense=+")).build();
      String refused = HttpClient.newHttpClient().send(blank, HttpResponse.BodyHandlers.ofString()).body();
      assertTrue(refused.contains("data-field=\"updatedLicense\">Enter a licence."), refused);
      // alice is not an administrator, so the licence page is refused with 403.
      assertEquals(403, get(launcher, "alice", "/secure/admin/StructureLicenseDetails.jspa").statusCode());

      // A null user sends no Authorization header, so the call is anonymous.
      HttpResponse<String> anonymous = get(launcher, null, "/rest/structure/2.0/info-popup");
      assertEquals(403, anonymous.statusCode(), anonymous.body()); // the plug-in is not open to anonymous users here
    } finally {
      launcher.stop();
    }
  }

  /** A commercial Marketplace licence with its entitlement number. */
  public static PluginLicense licence() {
    // Keeps the description and expiry of StructureResourceTest's licence but makes it valid,
    // non-evaluation, commercial and error-free. "SEN-100" is the value the popup assertion
    // expects.
    PluginLicense licence = StructureResourceTest.licence();
    return new PluginLicense() {
      public String getDescription() { return licence.getDescription(); }
      public boolean isValid() { return true; }
      public boolean isEvaluation() { return false; }
      public Option<LicenseError> getError() { return Option.none(); }
      public Option<DateTime> getExpiryDate() { return licence.getExpiryDate(); }
      public Option<DateTime> getMaintenanceExpiryDate() { return Option.none(); }
      public LicenseType getLicenseType() { return LicenseType.COMMERCIAL; }
      public Option<String> getSupportEntitlementNumber() { return Option.some("SEN-100"); }
    };
  }

  /**
   * Same credentials scheme as the other tests; a null user sends the request without
   * authentication.
   */
  private static HttpResponse<String> get(Launcher launcher, String user, String path) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path)).header("Accept", "application/json");
    if (user != null) {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
