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

/** Over HTTP: the structure panel's configuration for a project and an issue page; a request without a page refused. */
class UIConfigResourceTest {
  @TempDir
  Path home;

  @Test
  void panelConfigurationByPage() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      StructureLifecycle lifecycle = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLifecycle.class);
      // Up to 10 s (200 × 50 ms) for the plugin to run; a timeout only shows in the asserts below.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      HttpResponse<String> project = get(launcher, "?forProject=DES");
      assertEquals(200, project.statusCode(), project.body());
      assertTrue(project.body().contains("\"userConfigurable\":true"), project.body());
      // An issue id of 0 beside a project still answers 200: the project is enough.
      HttpResponse<String> noIssue = get(launcher, "?forIssue=0&forProject=DES");
      assertEquals(200, noIssue.statusCode(), noIssue.body());
      // Issue 10100 is in no structure shown on its page, which the configuration flags.
      HttpResponse<String> issue = get(launcher, "?forIssue=10100");
      assertTrue(issue.body().contains("\"issueMissingFromInitialStructure\":true"), issue.body());
      // Neither forIssue nor forProject: the request is refused with 400.
      HttpResponse<String> none = get(launcher, "");
      assertEquals(400, none.statusCode(), none.body());
    } finally {
      launcher.stop();
    }
  }

  /**
   * Always asks as alice; the query is appended as given, so it must be empty or start with "?".
   */
  private static HttpResponse<String> get(Launcher launcher, String query) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/1.0/config/ui" + query))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }
}
