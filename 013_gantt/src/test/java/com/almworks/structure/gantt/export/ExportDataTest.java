package com.almworks.structure.gantt.export;

import com.almworks.structure.gantt.ServedGantt;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/** Export data over HTTP, both plug-ins started and licensed: the export of a gantt of two seed issues; a structure without a gantt. */
class ExportDataTest {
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
  void exportDataOfGanttAndOfStructureWithoutGantt() throws Exception {
    long structure = structureOf("10100", "10101");
    // a configuration with the dialog's defaults, on the standard work calendar (the add-on makes it at start)
    String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", call("GET", "/rest/structure-gantt/1.0/config/meta", null).body());
    String config = find("\"id\":(\\d+)", call("POST", "/rest/structure-gantt/1.0/config", "{\"name\":\"Plan\",\"params\":" + defaults + ",\"overrides\":[]}").body());
    String gantt = "{\"structureId\":" + structure + ",\"configId\":" + config + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}";
    assertEquals(200, call("POST", "/rest/structure-gantt/1.0/gantt", gantt).statusCode());

    HttpResponse<String> export = call("GET", "/rest/structure-gantt/1.0/export/data?structureId=" + structure + "&embedTimeOptions=true", null);
    assertEquals(200, export.statusCode(), export.body());
    String body = export.body();
    assertTrue(body.contains("\"structureName\":\"Plan\""), body);
    assertEquals(2, find("\"mappedRows\":\\[([^\\]]*)\\]", body).split(",").length, body);
    assertTrue(body.contains("\"ganttData\":{"), body);
    assertTrue(body.contains("\"timeOptions\":{"), body);
    assertTrue(body.contains("DES-1") && body.contains("DES-2"), body);
    // the bars' progress the export asks for (none done)
    assertTrue(body.contains("{\"attribute\":{\"id\":\"gantt.progress\",\"format\":\"number\",\"params\":null},\"values\":[0.0,0.0]}"), body);

    // a structure with no gantt: the gantt is not found
    long bare = structureOf("10100");
    HttpResponse<String> none = call("GET", "/rest/structure-gantt/1.0/export/data?structureId=" + bare, null);
    assertEquals(404, none.statusCode(), none.body());
    assertTrue(none.body().contains("has no Gantt chart."), none.body());
  }

  private long structureOf(String... issues) throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    for (String issue : issues) {
      String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + java.net.URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
      String action = "{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}";
      assertEquals(200, call("POST", "/rest/structure/2.0/forest/update",
        "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}").statusCode());
    }
    return structure;
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
