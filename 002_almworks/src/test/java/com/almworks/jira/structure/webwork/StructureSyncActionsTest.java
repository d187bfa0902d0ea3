package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.atlassian.jira.user.util.UserManager;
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
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A structure's synchronizers page; an install refused for a synchronizer that is not offered, and one whose form
 * the synchronizer could not read.
 */
class StructureSyncActionsTest {
  @TempDir
  Path home;

  @Test
  void listsTheStructuresSynchronizersAndRefusesAnUnknownOne() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    // This test uses its own seed, not the one the other tests share.
    config.seed = Paths.get("src/test/resources/sync-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      long id = StructureAuth.sudo(launcher.host().find(UserManager.class).getUserByName("admin"), false,
        () -> plugin.component(StructureManager.class).createStructure().setName("Plan").setPermissions(Collections.emptyList()).saveChanges().getId());
      String base = "http://localhost:" + launcher.port() + "/secure/";

      HttpResponse<String> page = send(base + "StructureSync.jspa?id=" + id, null);
      assertEquals(200, page.statusCode(), page.body());
      // An empty table, matched on exact markup including the newline, so a change in the
      // template's whitespace fails this check.
      assertTrue(page.body().contains("<table class=\"synchronizers\">\n</table>"), page.body());
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(page.body());
      assertTrue(token.find());

      HttpResponse<String> refused = send(base + "StructureSync!apply.jspa",
        "atl_token=" + token.group(1) + "&id=" + id + "&create=true&execute=true&synctype=com.almworks.jira.structure:sync-nope");
      assertEquals(200, refused.statusCode(), refused.body());
      assertTrue(refused.body().contains("data-field=\"synctype\">Please select a synchronizer."), refused.body());

      // the filter synchronizer's form naming no filter gives no parameters: refused with the page's error message
      HttpResponse<String> noFilter = send(base + "StructureSync!apply.jspa",
        "atl_token=" + token.group(1) + "&id=" + id + "&create=true&execute=true&synctype=com.almworks.jira.structure:sync-filter&add=true");
      assertTrue(noFilter.body().contains("<p>The synchronizer parameters are not valid.</p>"), noFilter.body());
      // Neither refusal may leave a synchronizer installed on the structure.
      assertTrue(plugin.component(StructureSyncManager.class).getInstalledSynchronizersForStructure(id).isEmpty());
    } finally {
      launcher.stop();
    }
  }

  /**
   * Posts the body as form data when form is not null, else sends a GET; every request carries
   * basic auth as admin.
   */
  static HttpResponse<String> send(String url, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * A valid, non-evaluation licence with no error and no maintenance expiry. The restore and
   * migrate tests' launchers use it too.
   */
  static PluginLicense licence() {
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
