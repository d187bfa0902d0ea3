package com.almworks.structure.gantt.services;

import com.almworks.structure.gantt.ServedGantt;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * The chart served by GanttCoreExtension in the main plug-in's forest update, both plug-ins started and licensed:
 * bars scheduled along a dependency, a cycle of links reported, an unknown gantt id refused.
 * Seed gantt-chart-seed.json: DES-1 before DES-2; DES-3 before DES-4 and DES-4 before DES-3.
 */
class GanttChartServedTest {
  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    launcher = ServedGantt.startLicensed(home, "src/test/resources/gantt-chart-seed.json");
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  @Test
  void chartOfTwoLinkedIssuesHasScheduledBars() throws Exception {
    long structure = structureOf("DES-1", "DES-2");
    long gantt = ganttOf(structure);
    String chart = chart(structure, gantt);
    // a bar a row, 8 hours each (the default estimate) in the standard calendar: DES-1 on the gantt's start day,
    // DES-2 on the next working day, after DES-1 finishes; the link between them a dependency without error
    String first = find("\\[1,(\\d+),20260105090000,20260105170000,\"TASK\"", chart);
    String second = find("\\[1,(\\d+),20260106090000,20260106170000,\"TASK\"", chart);
    // Dependency entry: 0, the two captured row ids, the link type set as fsLinkTypeId in ganttOf,
    // then error 0.
    assertTrue(chart.contains("\"dependencies\":[[0," + first + "," + second + ",[\"10100\"],0,"), chart);
    // unknown gantt id: GANTT_NOT_FOUND
    String unknown = chart(structure, 999);
    assertTrue(unknown.contains("\"error\":\"Gantt chart 999 does not exist.\""), unknown);
  }

  @Test
  void cycleOfLinksIsReported() throws Exception {
    long structure = structureOf("DES-3", "DES-4");
    long gantt = ganttOf(structure);
    String chart = chart(structure, gantt);
    // both links of the loop are reported with error 1 (DependencyError.GENERIC); neither moves the other's bar
    assertEquals(2, chart.split("\\[\"10100\"],1,", -1).length - 1, chart);
    // Both bars of the loop keep the start day's 09:00 to 17:00 slot.
    assertEquals(2, chart.split(",20260105090000,20260105170000,\"TASK\"", -1).length - 1, chart);
  }

  /**
   * The wiki macro's and the gadget's settings list the structures with a main gantt, with the options' labels;
   * an anonymous caller gets the error; an unknown structure is reported.
   */
  @Test
  void macroAndGadgetSettingsListTheStructuresWithAGantt() throws Exception {
    long plan = structureOf("DES-1");
    ganttOf(plan);
    long copy = structureOf("DES-3");
    ganttOf(copy);
    String settings = call("GET", "/rest/structure-gantt/1.0/ganttmacro/settings", null).body();
    assertTrue(settings.contains("\"key\":\"" + plan + "\",\"value\":\"Plan\""), settings);
    // Both structures are named "Plan"; only the key tells them apart.
    assertTrue(settings.contains("\"key\":\"" + copy + "\",\"value\":\"Plan\""), settings);
    // with their labels: zoom levels, timeline modes, the fiscal year first of the year starts
    assertTrue(settings.contains("{\"key\":\"HOURS\",\"value\":\"Hours\"}") && settings.contains("{\"key\":\"2\",\"value\":\"From today\"}")
      && settings.contains("\"yearStartOptions\":[{\"key\":\"-1\",\"value\":\"As the chart's fiscal year\"}"), settings);
    // anonymous (the wiki's anonymous user over the application link): the error, no structures
    String anonymous = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(
      "http://localhost:" + launcher.port() + "/rest/structure-gantt/1.0/ganttmacro/settings")).build(), HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(anonymous.contains("\"structures\":null") && anonymous.contains("\"error\":\"Structure is not available to you.\""), anonymous);
    String options = call("GET", "/rest/structure-gantt/1.0/gadget/options", null).body();
    // One mainGanttId for each of the two gantts created above.
    assertEquals(2, options.split("\"mainGanttId\"", -1).length - 1, options);
    String unknown = call("GET", "/rest/structure-gantt/1.0/ganttmacro/additionalsettings?structureId=999", null).body();
    assertTrue(unknown.contains("The Gantt chart of structure 999 is not available."), unknown);
  }

  /** The gadget's page that the wiki's Gantt macro frames, for a structure with a main gantt; an unknown structure gets the error page. */
  @Test
  void externalGadgetPageShowsTheStructure() throws Exception {
    long structure = structureOf("DES-1", "DES-2");
    ganttOf(structure);
    HttpResponse<String> page = call("GET", "/secure/GanttExternalGadget.jspa?structureId=" + structure, null);
    assertEquals(200, page.statusCode(), page.body());
    assertTrue(page.body().contains("data-structure-id=\"" + structure + "\""), page.body());
    // The header is matched exactly, so any extra source in the policy fails the test.
    assertEquals("frame-ancestors 'self'", page.headers().firstValue("Content-Security-Policy").orElse(null));
    String unknown = call("GET", "/secure/GanttExternalGadget.jspa?structureId=999", null).body();
    assertTrue(unknown.contains("class=\"aui-message error\">The Gantt chart of structure 999 is not available."), unknown);
    // anonymous (as the wiki's frame before its user logs in to the tracker): the login page
    String anonymous = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(
      "http://localhost:" + launcher.port() + "/secure/GanttExternalGadget.jspa?structureId=" + structure)).build(), HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(anonymous.contains("name=\"os_username\""), anonymous);
  }

  /** The log-in that the gadget page's form posts to, over TLS, sets its session cookie with Secure, SameSite=None
   *  and Partitioned (the wiki's frame keeps it); the session opens the gadget page; over plain HTTP the cookie is left as
   *  it is; a wrong password is refused. */
  @Test
  void logInOfTheGadgetPageGetsAPartitionedCookie() throws Exception {
    long structure = structureOf("DES-1");
    String destination = "/secure/GanttExternalGadget.jspa?structureId=" + structure;
    HttpResponse<String> tls = logIn("https", "admin", destination);
    assertEquals(302, tls.statusCode(), tls.body());
    String cookie = tls.headers().firstValue("Set-Cookie").orElse("");
    assertTrue(cookie.startsWith("JSESSIONID=") && cookie.endsWith("; Secure; SameSite=None; Partitioned"), cookie);
    String page = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://localhost:"
      + launcher.port() + destination)).header("Cookie", cookie.substring(0, cookie.indexOf(';'))).build(), HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(page.contains("data-structure-id=\"" + structure + "\""), page);
    // No X-Forwarded-Proto means the login counts as plain HTTP: no Partitioned attribute.
    assertFalse(logIn(null, "admin", destination).headers().firstValue("Set-Cookie").orElse("").contains("Partitioned"));
    // A wrong password answers 401, not the 302 redirect.
    assertEquals(401, logIn("https", "nobody", destination).statusCode());
  }

  /**
   * Always logs in as admin. A null proto sends no X-Forwarded-Proto header, so the server sees
   * the request's own plain-HTTP scheme.
   */
  private HttpResponse<String> logIn(String proto, String password, String destination) throws Exception {
    java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://localhost:" + launcher.port() + "/login.jsp"))
      .header("Content-Type", "application/x-www-form-urlencoded").POST(java.net.http.HttpRequest.BodyPublishers.ofString("os_username=admin&os_password="
        + password + "&os_destination=" + URLEncoder.encode(destination, StandardCharsets.UTF_8)));
    if (proto != null) request.header("X-Forwarded-Proto", proto);
    return java.net.http.HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** A stop of a leveling that is not running fails (nothing held the gantt's leveling); an unknown gantt is refused. */
  @Test
  void levelingStopWithoutRunFailsAndUnknownGanttIsRefused() throws Exception {
    long gantt = ganttOf(structureOf("DES-1", "DES-2"));
    // No leveling was started, so nothing holds this gantt and the stop answers 409. An unknown
    // gantt answers 404 instead.
    HttpResponse<String> stop = call("POST", "/rest/structure-gantt/1.0/resource/leveling/stop",
      "{\"ganttId\":" + gantt + ",\"nodeId\":\"single_node\",\"version\":1}");
    assertEquals(409, stop.statusCode(), stop.body());
    assertTrue(stop.body().contains("Cannot stop resource leveling."), stop.body());
    HttpResponse<String> unknown = call("POST", "/rest/structure-gantt/1.0/resource/leveling/stop",
      "{\"ganttId\":999,\"nodeId\":\"single_node\",\"version\":1}");
    assertEquals(404, unknown.statusCode(), unknown.body());
  }

  private String chart(long structure, long gantt) throws Exception {
    String spec = "{\"structureId\":" + structure + "}";
    // A zero version and no actions: the update only carries the chart request, keyed by the core
    // extension's module key.
    HttpResponse<String> answer = call("POST", "/rest/structure/2.0/forest/update", "{\"spec\":" + spec
      + ",\"version\":{\"signature\":0,\"version\":0},\"actions\":[],\"extensionRequests\":{\"com.almworks.structure.gantt:gantt-core-extension\":"
      + "{\"structureId\":" + structure + ",\"ganttId\":" + gantt + "}}}");
    assertEquals(200, answer.statusCode(), answer.body());
    return answer.body();
  }

  private long structureOf(String... keys) throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    for (String key : keys) {
      // "DES-n" maps to issue 10100 + n - 1, so DES-3 is 10102. substring(4) drops the
      // four-character "DES-" prefix.
      long issue = 10100 + Integer.parseInt(key.substring(4)) - 1;
      String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      String action = "{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}";
      assertEquals(200, call("POST", "/rest/structure/2.0/forest/update",
        "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}").statusCode());
    }
    return structure;
  }

  /** A gantt on a configuration with the dialog's defaults, link type "Gantt End to Start" forward for finish-to-start. */
  private long ganttOf(long structure) throws Exception {
    String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", call("GET", "/rest/structure-gantt/1.0/config/meta", null).body());
    // Dependency settings are put first in the defaults object by replacing its opening brace; the
    // defaults' own fields follow.
    String params = defaults.replaceFirst("^\\{", "{\"useDependencies\":true,\"fsLinkTypeId\":\"10100\",\"fsDirection\":\"FORWARD\",");
    HttpResponse<String> config = call("POST", "/rest/structure-gantt/1.0/config", "{\"name\":\"Plan\",\"params\":" + params + ",\"overrides\":[]}");
    assertEquals(200, config.statusCode(), config.body());
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt", "{\"structureId\":" + structure
      + ",\"configId\":" + find("\"id\":(\\d+)", config.body()) + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    return Long.parseLong(find("\"id\":(\\d+)", created.body()));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
