package com.almworks.jira.structure.rest.v1;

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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Over HTTP: the client's start-up configuration, the project, issue type, priority and label pickers' look-ups; a permission it may not be asked for refused. */
class ConfigResourceTest {
  @TempDir
  Path home;

  @Test
  void widgetConfigurationAndProjects() throws Exception {
    // No licence store is registered here, and the host seed is used instead of seed.json.
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/host-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      StructureLifecycle lifecycle = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLifecycle.class);
      // Waits up to 200 × 50 ms, about 10 s. It does not assert afterwards, so a slow start shows
      // up as a failing request.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      HttpResponse<String> widget = get(launcher, "admin", "/rest/structure/1.0/config/widget");
      assertEquals(200, widget.statusCode(), widget.body());
      // no licence in the host's store: the client is told so
      assertTrue(widget.body().contains("\"licenseInvalid\":true") && widget.body().contains("\"admin\":true"), widget.body());
      HttpResponse<String> projects = get(launcher, "admin", "/rest/structure/1.0/config/projects");
      assertTrue(projects.body().contains("\"key\":\"DES\"") && projects.body().contains("projectavatar"), projects.body());
      // Asking the projects look-up for this permission is answered with 400.
      assertEquals(400, get(launcher, "admin", "/rest/structure/1.0/config/projects?permission=ADMINISTER_PROJECTS").statusCode());
      // the issue type picker of a project: its standalone types; a project the user may not see is not found
      HttpResponse<String> types = get(launcher, "admin", "/rest/structure/2.0/issues-picker/10000");
      assertTrue(types.body().contains("\"name\":\"Task\"") && !types.body().contains("Sub-task"), types.body());
      // The same project answers 404 for bob, whom the seed does not let see it.
      assertEquals(404, get(launcher, "bob", "/rest/structure/2.0/issues-picker/10000").statusCode());
      // the priority picker: the priorities of the project's scheme, in order
      HttpResponse<String> priorities = get(launcher, "alice", "/rest/structure/2.0/priority-picker/10000");
      assertTrue(priorities.body().matches("\\[\\{\"id\":\"2\",\"name\":\"Critical\".*\\{\"id\":\"3\",\"name\":\"Major\".*"), priorities.body());
      // the label picker: the labels of the issues the user may see
      assertEquals("[\"ui\",\"uptime\"]", get(launcher, "alice", "/rest/structure/2.0/label-picker?query=U").body());
      assertEquals("[\"uptime\"]", get(launcher, "bob", "/rest/structure/2.0/label-picker?query=u").body());
    } finally {
      launcher.stop();
    }
  }

  private static HttpResponse<String> get(Launcher launcher, String user, String path) throws Exception {
    // The user name is sent as the password too.
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }
}
