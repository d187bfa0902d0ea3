package com.almworks.structure.gantt.config;

import com.almworks.structure.gantt.ServedGantt;
import com.almworks.structure.gantt.rest.data.config.SliceQueryType;
import com.almworks.structure.gantt.services.GanttNotFoundException;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/** A stored gantt's configuration as its rows see it: its slice takes the rows its query matches, the base slice the rest. */
class GanttSlicesTest {
  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    launcher = ServedGantt.startLicensed(home, "../002_almworks/src/test/resources/seed.json");
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  @Test
  void sliceTakesMatchedRowsBaseSliceTheRest() throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    for (String issue : new String[]{"10100", "10101"}) {
      String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + java.net.URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      String action = "{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}";
      assertEquals(200, call("POST", "/rest/structure/2.0/forest/update",
        "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}").statusCode());
    }
    SliceParams slice = new SliceParams(new SliceQueryDescription(SliceQueryType.JQL, "key = DES-1", null), "Logo", true,
      Collections.singletonList(GanttConfigKeys.SliceSection.APPEARANCE), Collections.emptyMap());
    long configId = launcher.plugins().getPlugin("com.almworks.structure.gantt").component(AOGanttConfigBeanManager.class)
      .createConfig(new GanttConfigDto(0, "Plan", "", Collections.emptyMap(), Collections.singletonList(slice),
        ServerGanttPermissions.noOwnerPublic(), null, Collections.emptyList()));
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt",
      "{\"structureId\":" + structure + ",\"configId\":" + configId + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    long gantt = Long.parseLong(find("\"id\":(\\d+)", created.body()));

    ServerSlicesProvider slices = launcher.plugins().getPlugin("com.almworks.structure.gantt").component(ServerSlicesProvider.class);
    Config<GanttConfigDto> config = slices.get(gantt);
    assertEquals(2, config.getSlices().size());
    assertEquals(1, config.getSlices().get(0).getRows().size());
    assertEquals(1, config.getSlices().get(1).getRows().size());
    long matched = config.getSlices().get(0).getRows().get(0);
    assertEquals(0, config.getSliceIndex(matched));
    assertEquals("Logo", config.getParams(matched).getName());
    assertEquals(ConfigKt.BASE_SLICE_INDEX, config.getSliceIndex(config.getSlices().get(1).getRows().get(0)));

    assertThrows(GanttNotFoundException.class, () -> slices.get(999));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
