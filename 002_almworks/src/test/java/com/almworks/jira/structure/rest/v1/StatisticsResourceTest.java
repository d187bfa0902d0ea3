package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.statistics.StatisticsService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Over HTTP: the client's usage counters recorded for each user (an anonymous call is refused and not recorded);
 * sending them to the vendor is the administrator's to allow (the REST interceptors check it).
 */
class StatisticsResourceTest {
  @TempDir
  Path home;

  private Launcher launcher;

  /**
   * Basic credentials use the user name as its own password; a null user sends no Authorization
   * header, so the call is anonymous.
   */
  private HttpResponse<String> post(String user, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/1.0" + path))
      .header("Content-Type", "application/json").header("Accept", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(json));
    if (user != null) {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void recordsUsageOfUsersOnly() throws Exception {
    // Port 0 lets the launcher pick a free port, which launcher.port() reads back for every
    // request.
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      // Waits at most 200 × 50 ms = 10 s for the plugin to run; on timeout the loop just ends, and
      // the asserts below fail instead.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      long now = System.currentTimeMillis();
      String batch = "{\"timestamp\":" + now + ",\"stats\":{\"view.switch\":2,\"export\":1}}";
      // Structure is not open to anonymous users here (no project is browsable anonymously): the access check refuses
      HttpResponse<String> anonymous = post(null, "/statistics/record", batch);
      assertEquals(403, anonymous.statusCode(), anonymous.body());
      StatisticsService statistics = plugin.component(StatisticsService.class);
      // A window of ± 1000 ms around the batch's own timestamp, so only this batch can count; the
      // refused anonymous call left nothing.
      assertEquals(0, statistics.getUniqueUserCount("userCount", now - 1000, now + 1000));

      HttpResponse<String> recorded = post("alice", "/statistics/record", batch);
      assertEquals(200, recorded.statusCode(), recorded.body());
      assertEquals(200, post("bob", "/statistics/record", "{\"timestamp\":" + now + ",\"stats\":{\"export\":1}}").statusCode());
      // Two distinct users in the window: alice and bob, whatever counters each sent.
      assertEquals(2, statistics.getUniqueUserCount("userCount", now - 1000, now + 1000));
      // Only one of the two counts as active: alice's batch has view.switch and export, bob's only
      // export.
      assertEquals(1, statistics.getUniqueUserCount("activeUser", now - 1000, now + 1000));

      // the REST interceptors the package names run: an admin-only call refused to a user who is no administrator
      HttpResponse<String> refused = post("alice", "/statistics/enableSending", "");
      assertEquals(403, refused.statusCode(), refused.body());
      // Same call, same empty body, now as an administrator: only the role differs from the
      // refused one.
      assertEquals(200, post("admin", "/statistics/enableSending", "").statusCode());
    } finally {
      launcher.stop();
    }
  }
}
