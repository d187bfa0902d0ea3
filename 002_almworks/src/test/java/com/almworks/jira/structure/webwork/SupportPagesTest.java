package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.lifecycle.StructureLifecycle;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import launcher.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** M39 over HTTP: the support page's statistics report and the performance audit log, for system administrators only. */
class SupportPagesTest {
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
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      String base = "http://localhost:" + launcher.port() + "/secure/admin/";
      String report = get("admin", base + "StructureSupport.jspa?showStatistics=true").body();
      assertTrue(report.contains("structureCount: 0"), report);
      String log = get("admin", base + "PerformanceAuditLogView.jspa").body();
      assertTrue(log.contains("Performance Audit Log\n  Forest caches") && log.contains("  Effect applications"), log);
      assertEquals(403, get("alice", base + "StructureSupport.jspa?showStatistics=true").statusCode());
      assertEquals(403, get("alice", base + "PerformanceAuditLogView.jspa").statusCode());
    } finally {
      launcher.stop();
    }
  }

  private static HttpResponse<String> get(String user, String url) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }
}
