package com.almworks.structure.gantt.action;

import com.almworks.structure.gantt.ServedGantt;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkManager;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * The chart's actions posted to {@code /chart/{ganttId}/actions} as the chart sends them, both plug-ins started
 * and licensed. Seed gantt-chart-seed.json: DES-1 before DES-2 (link type "Gantt End to Start").
 */
class ChartActionServedTest {
  /**
   * JUnit makes a fresh directory for each test, so each launcher starts on its own home and the
   * seeded data never carries over between tests.
   */
  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    // A fresh launcher for each test: every test creates its own structure and gantt, and the ids
    // it expects come from an unused seed.
    launcher = ServedGantt.startLicensed(home, "src/test/resources/chart-actions-seed.json");
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  /** A bar moved and a start date set are written to the issue's start field; an unknown gantt is refused. */
  @Test
  void barMovedAndStartDateSetChangeTheIssuesStartField() throws Exception {
    long structure = structureOf("DES-1", "DES-2");
    long gantt = ganttOf(structure);
    String chart = chart(structure, gantt);
    // Row ids are given by the server, so each row is found by its bar's start in the chart: DES-1
    // at 2026-01-05 09:00, DES-2 a day later.
    String first = find("\\[1,(\\d+),20260105090000,", chart);
    String second = find("\\[1,(\\d+),20260106090000,", chart);
    HttpResponse<String> moved = actions(gantt, "{\"type\":\"moveBarAction\",\"rowId\":" + first
      + ",\"startDate\":20260107090000,\"finishDate\":20260107170000}");
    assertEquals(200, moved.statusCode(), moved.body());
    assertEquals(Instant.parse("2026-01-07T09:00:00Z"), start("DES-1"));
    HttpResponse<String> set = actions(gantt, "{\"type\":\"changeStartDate\",\"rowId\":" + second + ",\"newStartDate\":20260108090000}");
    assertEquals(200, set.statusCode(), set.body());
    assertEquals(Instant.parse("2026-01-08T09:00:00Z"), start("DES-2"));
    // Gantt 999 is never created. The change must be refused with 404 and must not reach DES-2,
    // which is why its start is read again below.
    HttpResponse<String> unknown = actions(999, "{\"type\":\"changeStartDate\",\"rowId\":" + second + ",\"newStartDate\":20260109090000}");
    assertEquals(404, unknown.statusCode(), unknown.body());
    assertEquals(Instant.parse("2026-01-08T09:00:00Z"), start("DES-2"));
  }

  /** A dependency created between two bars is an issue link of the configured type; its lag edited; removed, the link is gone. */
  @Test
  void dependencyCreatedEditedAndRemovedAsAnIssueLink() throws Exception {
    long structure = structureOf("DES-1", "DES-2");
    long gantt = ganttOf(structure);
    String chart = chart(structure, gantt);
    String first = find("\\[1,(\\d+),20260105090000,", chart);
    String second = find("\\[1,(\\d+),20260106090000,", chart);
    // Shared by create and remove: the remove must name the same source, target, type and link
    // type for the link to be found.
    String dependency = ",\"dependencyType\":0,\"source\":" + first + ",\"target\":" + second + ",\"linkTypeIds\":[\"10100\"]";
    HttpResponse<String> created = actions(gantt, "{\"type\":\"dependencyCreate\"" + dependency + ",\"lagTime\":0,\"isDefaultLagTime\":true}");
    assertEquals(200, created.statusCode(), created.body());
    IssueLinkManager links = launcher.host().get(IssueLinkManager.class);
    // Arguments are source issue, destination issue and link type. DES-1 is 10100, DES-2 is 10101,
    // and the link type is 10100, which is the fsLinkTypeId set in ganttOf.
    assertNotNull(links.getIssueLink(10100L, 10101L, 10100L));
    HttpResponse<String> edited = actions(gantt, "{\"type\":\"dependencyEdit\",\"source\":" + first + ",\"target\":" + second
      + ",\"oldLinkTypeIds\":[\"10100\"],\"newLinkTypeIds\":[\"10100\"],\"oldDependencyType\":0,\"newDependencyType\":0,"
      + "\"oldLagTime\":0,\"newLagTime\":28800000,\"oldDefaultLagTime\":true,\"newDefaultLagTime\":false}");
    // edited: the lag (a working day) kept by the gantt beside the link, the link's dependency in the chart with it
    assertTrue(edited.body().contains("\"dependencies\":[[0," + first + "," + second + ",[\"10100\"],0,28800000,false]]"), edited.body());
    HttpResponse<String> removed = actions(gantt, "{\"type\":\"dependencyRemove\"" + dependency + "}");
    assertEquals(200, removed.statusCode(), removed.body());
    // The same lookup as after the create, now expected to find nothing.
    assertNull(links.getIssueLink(10100L, 10101L, 10100L));
  }

  /** DES-2 set to start before DES-1 (its predecessor) finishes is a conflict of DES-2's row; ignored, it reads back ignored. */
  @Test
  void conflictReportedForTheSuccessorAndIgnored() throws Exception {
    long structure = structureOf("DES-1", "DES-2");
    long gantt = ganttOf(structure);
    String chart = chart(structure, gantt);
    String first = find("\\[1,(\\d+),20260105090000,", chart);
    String second = find("\\[1,(\\d+),20260106090000,", chart);
    assertEquals(200, actions(gantt, "{\"type\":\"dependencyCreate\",\"dependencyType\":0,\"source\":" + first + ",\"target\":" + second
      + ",\"linkTypeIds\":[\"10100\"],\"lagTime\":0,\"isDefaultLagTime\":true}").statusCode());
    // This start equals DES-1's start, which is before DES-1 finishes at 17:00. That breaks the
    // finish-to-start link created just above.
    HttpResponse<String> set = actions(gantt, "{\"type\":\"changeStartDate\",\"rowId\":" + second + ",\"newStartDate\":20260105090000}");
    assertEquals(200, set.statusCode(), set.body());
    // DES-2's row: an MS_D_S conflict, expected at DES-1's finish (next working hour), a working day off, not ignored
    String conflict = "[1," + second + ",20260105090000,20260105170000,\"TASK\",28800000,null,0.0,0,0,null,null,[],"
      + "[[\"MS_D_S\",20260106090000,28800000,28800000,";
    // The last element is the ignored flag: 0 here, and 1 once the IGNORE change below is applied.
    assertTrue(chart(structure, gantt).contains(conflict + "0]]"), set.body());
    String ignore = "{\"type\":\"changeConflict\",\"conflictType\":\"MS_D_S\",\"action\":\"IGNORE\",\"rowId\":";
    assertEquals(200, actions(gantt, ignore + second + "}").statusCode());
    assertTrue(chart(structure, gantt).contains(conflict + "1]]"));
    // DES-1's row has no conflict: ignoring one there changes nothing shown
    HttpResponse<String> none = actions(gantt, ignore + first + "}");
    assertEquals(200, none.statusCode(), none.body());
    assertTrue(none.body().contains("[1," + first + ",20260105090000,20260105170000,\"TASK\",28800000,null,0.0,-28800000,-28800000,null,null,[],[],"), none.body());
    assertTrue(none.body().contains(conflict + "1]]"), none.body());
  }

  /** The value of the seed's start field (a date-time custom field) of an issue. */
  private Instant start(String key) {
    Issue issue = launcher.host().get(IssueManager.class).getIssueObject(key);
    Object value = launcher.host().get(CustomFieldManager.class).getCustomFieldObject(10300L).getValue(issue);
    // The field holds a java.sql.Timestamp. With no value it answers null, and that null is passed
    // through.
    return value == null ? null : ((java.sql.Timestamp) value).toInstant();
  }

  private HttpResponse<String> actions(long gantt, String... changes) throws Exception {
    // The zone is UTC, so yyyyMMddHHmmss values in the changes are read as UTC. The Instant checks
    // with "Z" depend on this.
    return call("POST", "/rest/structure-gantt/1.0/chart/" + gantt + "/actions",
      "{\"zoneId\":\"UTC\",\"changes\":[" + String.join(",", changes) + "]}");
  }

  /** The chart as the main plug-in's forest update carries it. */
  private String chart(long structure, long gantt) throws Exception {
    // Starting from version 0 with no actions, this is a read. The gantt extension request makes
    // the answer carry the chart rows that the tests search.
    HttpResponse<String> answer = call("POST", "/rest/structure/2.0/forest/update", "{\"spec\":{\"structureId\":" + structure
      + "},\"version\":{\"signature\":0,\"version\":0},\"actions\":[],\"extensionRequests\":{\"com.almworks.structure.gantt:gantt-core-extension\":"
      + "{\"structureId\":" + structure + ",\"ganttId\":" + gantt + "}}}");
    assertEquals(200, answer.statusCode(), answer.body());
    return answer.body();
  }

  private long structureOf(String... keys) throws Exception {
    // The new structure's id is the last segment of the Location header. If the header were
    // missing, the empty string would make parseLong throw.
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    for (String key : keys) {
      // The key's number after "DES-" maps onto the seed's issue ids: DES-1 is 10100 and DES-2 is
      // 10101.
      long issue = 10100 + Integer.parseInt(key.substring(4)) - 1;
      // Read again on every pass. Each add moves the forest version on, and the update carries the
      // version it is based on.
      String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      String action = "{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}";
      assertEquals(200, call("POST", "/rest/structure/2.0/forest/update",
        "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}").statusCode());
    }
    return structure;
  }

  /** A gantt on a configuration with the dialog's defaults, link type "Gantt End to Start" forward for finish-to-start, the seed's start field. */
  private long ganttOf(long structure) throws Exception {
    // The non-greedy match still runs up to the "}" just before "issueTypes", so nested objects in
    // the defaults stay whole.
    String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", call("GET", "/rest/structure-gantt/1.0/config/meta", null).body());
    // Drops the closing brace and appends fields before closing again, for example {"a":1} becomes
    // {"a":1,"useDependencies":true,…}. startDateSpec is a string holding JSON, hence the escaped
    // quotes.
    String params = defaults.substring(0, defaults.length() - 1) + ",\"useDependencies\":true,\"fsLinkTypeId\":\"10100\",\"fsDirection\":\"FORWARD\","
      + "\"allowManualScheduling\":true,\"startDateSpec\":\"{\\\"id\\\":\\\"customfield\\\",\\\"params\\\":{\\\"fieldId\\\":10300},\\\"format\\\":\\\"time\\\"}\"}";
    HttpResponse<String> config = call("POST", "/rest/structure-gantt/1.0/config", "{\"name\":\"Plan\",\"params\":" + params + ",\"overrides\":[]}");
    assertEquals(200, config.statusCode(), config.body());
    // startDateId is yyyyMMdd: 20260105 is 2026-01-05, the day of DES-1's bar.
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt", "{\"structureId\":" + structure
      + ",\"configId\":" + find("\"id\":(\\d+)", config.body()) + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    // The first "id" in the answer is taken as the gantt's own.
    return Long.parseLong(find("\"id\":(\\d+)", created.body()));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
