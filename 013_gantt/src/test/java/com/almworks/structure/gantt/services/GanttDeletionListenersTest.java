package com.almworks.structure.gantt.services;

import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.gantt.ServedGantt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.leveling.LevelingDelayIO;
import com.almworks.structure.gantt.storage.entity.ResourceLevelingDelaysAO;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * The deletion listeners: a structure deleted over REST (the main plug-in's StructureDeletedEvent) takes its gantt with
 * it, and the gantt's deletion its leveling delays; an unknown structure's deletion refused, the other gantt kept.
 */
class GanttDeletionListenersTest {
  private static final String GANTT = "com.almworks.structure.gantt";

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
  void structureDeletedRemovesItsGantt() throws Exception {
    // Two structures, each with its own gantt, so that the second gantt's survival shows the
    // deletion reached only the deleted structure's gantt.
    long first = structure("Plan"), second = structure("Other");
    long gantt = gantt(first), kept = gantt(second);
    AOHelper ao = launcher.plugins().getPlugin(GANTT).component(AOHelper.class);
    // A one-hour delay (3,600,000 ms) is stored first, so its absence afterwards shows that
    // deleting the gantt also removed its leveling delays.
    new LevelingDelayIO(gantt, ao).update(bean -> bean.getDelays().put("a:1", 3600_000L));
    assertNotNull(ao.get(ResourceLevelingDelaysAO.class, gantt));

    // An unknown structure is refused with 404 before the real deletion, and the assertions below
    // still find the other gantt in place.
    assertEquals(404, call("DELETE", "/rest/structure/2.0/structure/999", null).statusCode());
    assertEquals(200, call("DELETE", "/rest/structure/2.0/structure/" + first, null).statusCode());

    GanttManager gantts = launcher.plugins().getPlugin(GANTT).component(GanttManager.class);
    // The gantt is looked up by its own id, not by structure, because its structure no longer
    // exists.
    assertFalse(gantts.getGantt(gantt).isPresent());
    assertNull(ao.get(ResourceLevelingDelaysAO.class, gantt));
    assertTrue(gantts.getMainGantt(second).isPresent());
    assertEquals(kept, gantts.getMainGantt(second).get().getId());
  }

  private long structure(String name) throws Exception {
    // With no Location header the id parses from an empty string, which throws
    // NumberFormatException and fails the test here.
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"" + name + "\"}").headers().firstValue("Location").orElse("");
    return Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
  }

  private long gantt(long structure) throws Exception {
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt",
      "{\"structureId\":" + structure + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    return Long.parseLong(find("\"id\":(\\d+)", created.body()));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
