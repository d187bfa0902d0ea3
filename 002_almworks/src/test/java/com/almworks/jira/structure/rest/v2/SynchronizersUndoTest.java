package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import launcher.Launcher;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** M25: undoing synchronizers' actions over REST, as the audit log page asks it. */
class SynchronizersUndoTest {
  @TempDir
  Path home;

  @Test
  void undoAnswersEachActionGroupAndReportsWhatCannotBeUndone() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/sync-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      JSONObject none = undo(launcher, "{\"syncModuleKeys\": [], \"actionGroups\": []}");
      assertEquals(0, none.getJSONArray("actionGroups").length());

      // a synchronizer that is not installed: its group is answered with a failure, the request still succeeds
      JSONObject unknown = undo(launcher,
        "{\"syncModuleKeys\": [\"com.almworks.jira.structure:sync-nope\"], \"actionGroups\": [\"[{\\\"a\\\": 1}]\"]}");
      JSONArray group = new JSONArray(unknown.getJSONArray("actionGroups").getString(0));
      assertEquals("com.almworks.jira.structure:sync-nope", group.getJSONObject(0).getString("syncModuleKey"));
      assertEquals(true, group.getJSONObject(0).getBoolean("failed"));
    } finally {
      launcher.stop();
    }
  }

  private static JSONObject undo(Launcher launcher, String body) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0/synchronizers/undo"))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/json").header("Accept", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body)).build();
    HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode(), response.body());
    return new JSONObject(response.body());
  }
}
