package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Over HTTP: an administrator writes the help content (a blank title refused), which the welcome page then shows a
 * user; the welcome page's structure search; the getting-started page.
 */
class WelcomeHelpTest {
  /**
   * A fresh home per test, so no help content exists before the first check.
   */
  @TempDir
  Path home;

  @Test
  void helpContentOnTheWelcomePage() throws Exception {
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
    Launcher launcher = Launcher.start(config);
    try {
      StructureLifecycle lifecycle = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      String base = "http://localhost:" + launcher.port() + "/secure/";
      // Before any help is saved, alice's welcome page has no help block.
      assertFalse(send("alice", base + "StructureWelcome.jspa", null).body().contains("class=\"help\""));
      HttpResponse<String> form = send("admin", base + "admin/StructureHelp!edit.jspa", null);
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(form.body());
      assertTrue(token.find(), form.body());

      // title=+ decodes to a single space. The save must treat it as blank and return the form
      // with the field error instead of a redirect.
      HttpResponse<String> blank = send("admin", base + "admin/StructureHelp!save.jspa", "atl_token=" + token.group(1) + "&title=+&content=Call+us");
      assertTrue(blank.body().contains("data-field=\"title\">Enter a title."), blank.body());
      // A good save answers 302. contacts=alice must show up on the welcome page as her list
      // entry.
      assertEquals(302, send("admin", base + "admin/StructureHelp!save.jspa",
        "atl_token=" + token.group(1) + "&title=Ask+us&content=Call+the+desk&contacts=alice").statusCode());

      String welcome = send("alice", base + "StructureWelcome.jspa", null).body();
      assertTrue(welcome.contains("data-title=\"Ask us\"") && welcome.contains("<li data-key=\"alice\">"), welcome);
      // Only the admin pages are refused to alice, not the welcome page that shows the content.
      assertEquals(403, send("alice", base + "admin/StructureHelp!view.jspa", null).statusCode());

      // the welcome page's structure search: matches by name (bold), only structures the user may view
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      // Saved with an empty permission list, so the search below finds it for admin but not for
      // alice.
      StructureAuth.sudo(launcher.host().find(UserManager.class).getUserByName("admin"), false,
        () -> plugin.component(StructureManager.class).createStructure().setName("Plan").setPermissions(Collections.emptyList()).saveChanges().getId());
      String search = "http://localhost:" + launcher.port() + "/rest/structure/2.0/structureWelcome/search?query=pl";
      String found = send("admin", search, null).body();
      // The lower-case query "pl" matches "Plan", and the matched part is bolded in the name's own
      // case.
      assertTrue(found.contains("\"name\":\"<b>Pl</b>an\"") && found.contains("\"total\":1"), found);
      assertTrue(send("alice", search, null).body().contains("\"total\":0"));

      // the getting-started page: a Mac browser's shortcuts (none in the grid's table here), creating allowed when licensed
      HttpResponse<String> started = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "StructureGettingStarted.jspa"))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
        .header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7)").build(), HttpResponse.BodyHandlers.ofString());
      assertTrue(started.body().contains("data-allowed=\"true\"") && started.body().contains("data-mac=\"true\"")
        && started.body().contains("<kbd>shortcut unavailable</kbd>"), started.body());
      assertTrue(send("alice", base + "StructureGettingStarted.jspa", null).body().contains("data-mac=\"false\""));
      // the shortcuts page, its labels for a Mac asked by the parameter
      assertTrue(send("alice", base + "ViewStructureShortcuts.jspa?mac=true", null).body().contains("<div class=\"shortcuts\" data-mac=\"true\">"));
    } finally {
      launcher.stop();
    }
  }

  private static HttpResponse<String> send(String user, String url, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
