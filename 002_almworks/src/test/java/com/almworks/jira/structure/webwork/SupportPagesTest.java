package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.util.zip.ZipFile;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP: the support page's statistics report and the performance audit log, for system administrators only;
 * the maintenance run once (a backup of the structures; its process page followed, not shown to another user), a bad form refused.
 */
class SupportPagesTest {
  /**
   * Each test gets its own home, so the backup count below sees only this test's export directory.
   */
  @TempDir
  Path home;

  @Test
  void statisticsReportAndPerformanceAuditLog() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      StructureLifecycle lifecycle = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLifecycle.class);
      // Waits up to 10 s for startup without asserting.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      String base = "http://localhost:" + launcher.port() + "/secure/admin/";
      String report = get("admin", base + "StructureSupport.jspa?showStatistics=true").body();
      // No structures have been made in this home yet, so the count is 0.
      assertTrue(report.contains("structureCount: 0"), report);
      String log = get("admin", base + "PerformanceAuditLogView.jspa").body();
      assertTrue(log.contains("Performance Audit Log\n  Forest caches") && log.contains("  Effect applications"), log);
      // get uses the user name as the password. alice is refused both pages with 403.
      assertEquals(403, get("alice", base + "StructureSupport.jspa?showStatistics=true").statusCode());
      assertEquals(403, get("alice", base + "PerformanceAuditLogView.jspa").statusCode());
    } finally {
      launcher.stop();
    }
  }

  @Test
  void maintenanceRunOnce() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    // Here the licence is set before start, unlike in the tests that set it once the plugin runs.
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
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      // Both structures are saved as admin with an empty permission list.
      for (String name : new String[] {"Plan", "Roadmap"}) {
        StructureAuth.sudo(launcher.host().find(UserManager.class).getUserByName("admin"), false,
          () -> plugin.component(StructureManager.class).createStructure().setName(name).setPermissions(Collections.emptyList()).saveChanges().getId());
      }
      String page = "http://localhost:" + launcher.port() + "/secure/admin/StructureMaintenance";
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(get("admin", page + ".jspa").body());
      assertTrue(token.find());
      // This form differs from the run below by removeOldBackups=yes and by the missing
      // backup-saveHistory. It must be refused with the form error.
      String bad = post(page + "!apply.jspa", "atl_token=" + token.group(1) + "&execute=true&backup=true&removeOldBackups=yes").body();
      assertTrue(bad.contains("Check the values of the form."), bad);

      // only the backup is checked: one backup file with both structures
      HttpResponse<String> run = post(page + "!apply.jspa", "atl_token=" + token.group(1) + "&execute=true&backup=true&backup-saveHistory=false");
      String process = LinksSyncInstallTest.finished(run);
      assertTrue(process.contains("<h1>Maintenance</h1>") && process.contains("href=\"StructureMaintenance.jspa\">Back</a>"), process);
      // another user's process is not shown
      String others = get("alice", run.headers().firstValue("Location").orElseThrow()).body();
      assertTrue(others.contains("is not found."), others);
      // listFiles gives null when export does not exist. Counting that as 0 makes the assertion
      // fail rather than throw, before backups[0] is read.
      java.io.File[] backups = home.resolve("export").toFile().listFiles();
      assertEquals(1, backups == null ? 0 : backups.length);
      try (ZipFile zip = new ZipFile(backups[0])) {
        // Only the zip's first entry is read, as UTF-8, and it must name both structures.
        String xml = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(xml.contains("Plan") && xml.contains("Roadmap"), xml);
      }
      // The maintenance page itself is refused to alice as well.
      assertEquals(403, get("alice", page + ".jspa").statusCode());
    } finally {
      launcher.stop();
    }
  }

  private static HttpResponse<String> post(String url, String form) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> get(String user, String url) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }
}
