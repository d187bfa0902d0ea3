package com.almworks.structure.gantt.leveling;

import com.almworks.structure.gantt.ServedGantt;
import com.almworks.structure.gantt.config.AOGanttConfigBeanManager;
import com.almworks.structure.gantt.config.GanttConfigDto;
import com.almworks.structure.gantt.config.ServerGanttPermissions;
import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * Over HTTP (the public leveling resource): DES-1 and DES-3 of resources-seed.json, both alice's, one working day
 * each on the gantt's start day; a leveling of alice delays the later row a day, a clear removes the stored delay;
 * a finished run cannot be stopped; an unknown gantt is refused.
 */
class LevelingServedTest {
  private static final String PUBLIC = "/rest/structure-gantt-public/1.0/gantt/";
  /**
   * Chart fragments of a task bar over the working hours of the gantt's start day. DAY2 is the
   * same bar on the following day; count() tells how many bars sit on each.
   */
  private static final String DAY1 = ",20260105090000,20260105170000,\"TASK\"";
  private static final String DAY2 = ",20260106090000,20260106170000,\"TASK\"";

  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    launcher = ServedGantt.startLicensed(home, "src/test/resources/resources-seed.json");
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  @Test
  void levelingDelaysTheLaterTaskAndClearRemovesTheDelay() throws Exception {
    // The new structure's id is the last segment of the Location header. A missing header leaves
    // "" and makes parseLong throw.
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
    // The update must quote the forest version just read; the regex group captures the whole
    // "version":{...} object.
    assertEquals(200, call("POST", "/rest/structure/2.0/forest/update", "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest)
      + ",\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:0:10102\",\"under\":0,\"after\":0,\"before\":0}]}").statusCode());
    long gantt = ganttOf(structure);
    String chart = chart(structure, gantt);
    // Before leveling, both tasks sit on the first day.
    assertEquals(2, count(chart, DAY1), chart);

    HttpResponse<String> started = call("POST", PUBLIC + gantt + "/leveling/start",
      "{\"startDay\":\"projectStart\",\"resources\":[{\"type\":\"user\",\"key\":\"alice\"}],\"options\":{}}");
    assertEquals(202, started.statusCode(), started.body());
    // The version from the start answer is the one the stop request names.
    String version = find("\"version\":(\\d+)", started.body());
    // the job stores the delays in the background
    for (int i = 0; i < 100 && count(chart = chart(structure, gantt), DAY2) == 0; i++) Thread.sleep(100);
    assertEquals(1, count(chart, DAY1), chart);
    assertEquals(1, count(chart, DAY2), chart);
    // the run is over: nothing to stop
    assertEquals(404, call("POST", PUBLIC + gantt + "/leveling/stop", "{\"nodeId\":\"single_node\",\"version\":" + version + "}").statusCode());

    HttpResponse<String> cleared = call("POST", PUBLIC + gantt + "/leveling/clear", "{\"startDay\":\"projectStart\",\"resources\":[]}");
    assertEquals(202, cleared.statusCode(), cleared.body());
    chart = chart(structure, gantt);
    // Read once, without polling: clear's effect must already show when its 202 has returned. An
    // empty resource list still removes the delay.
    assertEquals(2, count(chart, DAY1), chart);

    // Gantt 999 was never created.
    assertEquals(404, call("POST", PUBLIC + "999/leveling/start", "{\"startDay\":\"projectStart\",\"resources\":[]}").statusCode());
  }

  private String chart(long structure, long gantt) throws Exception {
    // An update with no actions that carries the gantt core extension request; its answer body
    // holds the chart's bars.
    HttpResponse<String> answer = call("POST", "/rest/structure/2.0/forest/update", "{\"spec\":{\"structureId\":" + structure
      + "},\"version\":{\"signature\":0,\"version\":0},\"actions\":[],\"extensionRequests\":{\"com.almworks.structure.gantt:gantt-core-extension\":"
      + "{\"structureId\":" + structure + ",\"ganttId\":" + gantt + "}}}");
    assertEquals(200, answer.statusCode(), answer.body());
    return answer.body();
  }

  /** A gantt on a configuration whose rows' resource is their assignee. */
  private long ganttOf(long structure) throws Exception {
    LoadedPlugin gantts = launcher.plugins().getPlugin("com.almworks.structure.gantt");
    // resourcesSpec makes each row's resource its assignee, as a user.
    long configId = gantts.component(AOGanttConfigBeanManager.class).createConfig(new GanttConfigDto(0, "Plan", "",
      Collections.singletonMap("resourcesSpec", "{\"id\":\"assignee\",\"format\":\"user\"}"), Collections.emptyList(),
      ServerGanttPermissions.noOwnerPublic(), null, Collections.emptyList()));
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt", "{\"structureId\":" + structure
      + ",\"configId\":" + configId + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    return Long.parseLong(find("\"id\":(\\d+)", created.body()));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }

  private static int count(String text, String part) {
    // Limit -1 keeps trailing empty pieces, so a fragment at the very end is still counted. "aXbX"
    // split on X gives ["a", "b", ""], 3 − 1 = 2; the default limit would drop the last piece and
    // give 1.
    return text.split(Pattern.quote(part), -1).length - 1;
  }
}
