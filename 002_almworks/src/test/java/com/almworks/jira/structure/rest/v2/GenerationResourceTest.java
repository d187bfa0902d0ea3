package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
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
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP, as the structure page calls it: the generators offered, a query's generation stopped and resumed;
 * another user's forest spec is refused, an unknown structure is not found.
 */
class GenerationResourceTest {
  private static final String JQL_SPEC = "{\"forestSpecs\":[{\"sQuery\":{\"type\":\"jql\",\"query\":\"project = DES\"}}]}";

  @TempDir
  Path home;

  /**
   * Basic authentication with the password equal to the user name. A non-null json makes the
   * request a POST with a JSON body; a null one leaves it a GET.
   */
  private static HttpResponse<String> call(Launcher launcher, String user, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
    if (json != null) request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void generatorsListedAndQueryGenerationStoppedAndResumed() throws Exception {
    Launcher.Config config = new Launcher.Config();
    // Requests build their URLs from launcher.port(), never from this field.
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      // Waits at most 200 × 50 ms = 10 s for the plug-in to run. It does not fail on timeout; the
      // first request below does.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      HttpResponse<String> generators = call(launcher, "admin", "/generator", null);
      assertEquals(200, generators.statusCode());
      assertTrue(generators.body().contains("\"module\":\"com.almworks.jira.structure:filter-item\""), generators.body());

      GenerationManager generation = plugin.component(GenerationManager.class);
      // Must be the same spec the resource blocks for admin's request, or isBlocked is asked about
      // a different key.
      ForestSpec spec = ForestSpec.sQuery("jql", "project = DES").secure("admin").getUnsecured(); // admin's query, generated as admin
      // Stop passes on any status below 300, while resume below is held to exactly 200.
      assertTrue(call(launcher, "admin", "/generation/stop", JQL_SPEC).statusCode() < 300);
      assertTrue(generation.isBlocked(spec));
      HttpResponse<String> resumed = call(launcher, "admin", "/generation/resume", JQL_SPEC);
      assertEquals(200, resumed.statusCode());
      assertFalse(generation.isBlocked(spec));
      // nothing runs for it after the resume, so stopping it only if running leaves it unblocked
      assertTrue(call(launcher, "admin", "/generation/stopIfRunning", JQL_SPEC).statusCode() < 300);
      assertFalse(generation.isBlocked(spec));

      // alice may not stop the generation of a spec that belongs to admin
      String adminsSpec = "{\"forestSpecs\":[{\"userKey\":\"admin\",\"sQuery\":{\"type\":\"jql\",\"query\":\"project = DES\"}}]}";
      // Another user's spec is answered with 400, not 403. The next line checks that the refusal
      // blocked nothing.
      assertEquals(400, call(launcher, "alice", "/generation/stop", adminsSpec).statusCode());
      assertFalse(generation.isBlocked(spec));
      // a structure that does not exist is not found
      assertEquals(404, call(launcher, "admin", "/generation/stop", "{\"forestSpecs\":[{\"structureId\":999}]}").statusCode());
    } finally {
      // Stopped in finally so a failed assertion does not leave the server running.
      launcher.stop();
    }
  }
}
