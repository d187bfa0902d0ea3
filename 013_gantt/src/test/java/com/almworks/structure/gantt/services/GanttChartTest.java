package com.almworks.structure.gantt.services;

import com.almworks.structure.gantt.ServedGantt;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

/** The chart's jobs over HTTP, both plug-ins started: the chart calculation statistics. */
class GanttChartTest {
  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    Launcher.Config config = new Launcher.Config();
    // Port 0 lets the system choose a free port, so parallel runs do not clash.
    config.port = 0;
    config.home = home;
    config.seed = Paths.get("../002_almworks/src/test/resources/seed.json");
    // Main plug-in first, then this one. Unlike the other tests there is no startLicensed, so no
    // license is installed.
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  @Test
  void updateStatisticsListNoCalculationBeforeAChartIsAsked() throws Exception {
    HttpResponse<String> stats = call("GET", "/rest/structure-gantt/1.0/updateStats", null);
    assertEquals(200, stats.statusCode(), stats.body());
    // No chart has been asked for yet, so there are no statistics.
    assertEquals("[]", stats.body().trim());
    // an unknown path under the statistics: 404
    assertEquals(404, call("GET", "/rest/structure-gantt/1.0/updateStats/1", null).statusCode());
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
