package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.lifecycle.StructureLifecycle;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Base64;

import launcher.Launcher;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Undoing synchronizers' actions over REST, as the audit log page asks it; the audit log page filtered by date. */
class SynchronizersUndoTest {
  @TempDir
  Path home;

  @Test
  void undoAnswersEachActionGroupAndReportsWhatCannotBeUndone() throws Exception {
    // A short write interval so pending audit records reach the log in time for the polling below;
    // the property stays set for the rest of the JVM.
    System.setProperty("structure.sync.audit.pendingRecordsWriteInterval", "100");
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/sync-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      StructureLifecycle lifecycle = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      // An empty request is answered with an empty list of groups.
      JSONObject none = undo(launcher, "{\"syncModuleKeys\": [], \"actionGroups\": []}");
      assertEquals(0, none.getJSONArray("actionGroups").length());

      // a synchronizer that is not installed: its group is answered with a failure, the request still succeeds
      JSONObject unknown = undo(launcher,
        "{\"syncModuleKeys\": [\"com.almworks.jira.structure:sync-nope\"], \"actionGroups\": [\"[{\\\"a\\\": 1}]\"]}");
      // Each answered group is itself a JSON string holding an array, so it is parsed a second
      // time.
      JSONArray group = new JSONArray(unknown.getJSONArray("actionGroups").getString(0));
      assertEquals("com.almworks.jira.structure:sync-nope", group.getJSONObject(0).getString("syncModuleKey"));
      assertEquals(true, group.getJSONObject(0).getBoolean("failed"));

      // groups of two synchronizers: each answered group stands beside its own synchronizer's key
      JSONObject two = undo(launcher, "{\"syncModuleKeys\": [\"com.almworks.jira.structure:sync-nope\", "
        + "\"com.almworks.jira.structure:sync-links\"], \"actionGroups\": [\"[{\\\"a\\\": 1}]\", \"[]\"]}");
      // Answers keep the request's order: group i belongs to key i. Only the missing
      // synchronizer's group is a single failure; the links group sent as "[]" must not be.
      for (int i = 0; i < 2; i++) {
        JSONArray answered = new JSONArray(two.getJSONArray("actionGroups").getString(i));
        assertEquals(two.getJSONArray("syncModuleKeys").getString(i).endsWith(":sync-nope"),
          answered.length() == 1 && answered.getJSONObject(0).optBoolean("failed"), two.toString());
      }

      // the links synchronizer's link creation undone: the link removed, the undo written to the audit log, which
      // the log's page shows from today on and not from tomorrow; a date that is no date and a time that is no time
      // show the field's error; a time with AM/PM is read with its marker, whatever the hour now
      JSONObject undone = undo(launcher, "{\"syncModuleKeys\": [\"com.almworks.jira.structure:sync-links\"], \"actionGroups\": "
        + "[\"[{\\\"type\\\": \\\"createLink\\\", \\\"linkTypeId\\\": 200, \\\"source\\\": {\\\"id\\\": 10100}, \\\"destination\\\": {\\\"id\\\": 10101}}]\"]}");
      // The undo of a link creation is answered with a removeLink action.
      assertEquals("removeLink", new JSONArray(undone.getJSONArray("actionGroups").getString(0)).getJSONObject(0).getString("type"));
      // Plain page requests on the audit log view; date filters are appended to this URL.
      String log = "http://localhost:" + launcher.port() + "/secure/SyncAuditLogView.jspa?entries=true&dateFrom=";
      String today = page(log + LocalDate.now());
      // Audit records are written in the background: polls up to 200 × 100 ms = 20 s for the first
      // action group to show.
      for (int i = 0; i < 200 && !today.contains("class=\"action-group\""); i++) {
        Thread.sleep(100);
        today = page(log + LocalDate.now());
      }
      assertTrue(today.contains("removeLink"), today);
      // A start date of tomorrow leaves out today's undo.
      assertFalse(page(log + LocalDate.now().plusDays(1)).contains("class=\"action-group\""));
      // Month 13, day 45: still a 200 page, with the field error and no entries.
      String badDate = page(log + "2026-13-45");
      assertTrue(badDate.contains("The time is not understood.") && !badDate.contains("class=\"action-group\""), badDate);
      String badTime = page(log + LocalDate.now() + "&timeFrom=noon");
      assertTrue(badTime.contains("The time is not understood.") && !badTime.contains("class=\"action-group\""), badTime);
      // 12:00:00 AM is the start of the day, so today's record is kept whatever the hour now.
      assertTrue(page(log + LocalDate.now() + "&timeFrom=12:00:00%20AM").contains("removeLink"));
      // Swapping dateFrom for dateTo checks the upper bound; 11:59:59 PM covers the rest of today.
      assertTrue(page(log.replace("dateFrom=", "dateTo=") + LocalDate.now() + "&timeTo=11:59:59%20PM").contains("removeLink"));
    } finally {
      launcher.stop();
    }
  }

  /**
   * Asserts 200, so refused input must show as page content, not as an error status.
   */
  private static String page(String url) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
    HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  /**
   * Asserts 200 even for groups that fail: failures are reported inside the answer.
   */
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
