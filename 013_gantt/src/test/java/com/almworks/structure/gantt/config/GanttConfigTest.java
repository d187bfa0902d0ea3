package com.almworks.structure.gantt.config;

import com.almworks.structure.gantt.ServedGantt;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import launcher.Launcher;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/** Gantt configurations over HTTP: the default one of a fresh start; created, read, updated, validated; one missing; both plug-ins started and licensed. */
class GanttConfigTest {
  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    launcher = ServedGantt.startLicensed(home, "../002_almworks/src/test/resources/host-seed.json");
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  @Test
  void configCreatedReadUpdatedAndValidated() throws Exception {
    // a fresh start: the add-on made the standard calendar that the defaults name, and the default configuration
    assertTrue(call("GET", "/rest/structure-gantt/1.0/config", null).body().contains("\"name\":\"Default configuration\""));
    HttpResponse<String> meta = call("GET", "/rest/structure-gantt/1.0/config/meta", null);
    assertEquals(200, meta.statusCode(), meta.body());
    assertTrue(meta.body().contains("\"name\":\"Blocks\""), meta.body());
    String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", meta.body());

    // a valid configuration: the dialog's defaults, link type Blocks forward for finish-to-start
    String params = defaults.replaceFirst("^\\{", "{\"useDependencies\":true,\"fsLinkTypeId\":\"200\",\"fsDirection\":\"FORWARD\",");
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/config", "{\"name\":\"Team plan\",\"params\":" + params + ",\"overrides\":[]}");
    assertEquals(200, created.statusCode(), created.body());
    long id = Long.parseLong(find("\"id\":(\\d+)", created.body()));

    // no such configuration: the configuration manager's 404
    HttpResponse<String> missing = call("GET", "/rest/structure-gantt/1.0/config/999", null);
    assertEquals(404, missing.statusCode(), missing.body());
    HttpResponse<String> read = call("GET", "/rest/structure-gantt/1.0/config/" + id, null);
    assertEquals(200, read.statusCode(), read.body());
    assertTrue(read.body().contains("\"name\":\"Team plan\""), read.body());
    assertFalse(read.body().contains("\"errors\":{"), read.body());

    HttpResponse<String> updated = call("PUT", "/rest/structure-gantt/1.0/config/" + id, "{\"name\":\"Release plan\",\"params\":" + params + ",\"overrides\":[]}");
    assertEquals(200, updated.statusCode(), updated.body());
    assertTrue(call("GET", "/rest/structure-gantt/1.0/config", null).body().contains("\"name\":\"Release plan\""));

    // a slice for tasks that follows the same link type the other way: the validator reports the conflict, nothing stored
    String slice = "{\"name\":\"Tasks\",\"enabled\":true,\"query\":{\"type\":2,\"issueTypes\":[\"10001\"]},\"sections\":[\"dependencies\"],"
      + "\"params\":{\"fsLinkTypeId\":\"200\",\"fsDirection\":\"BACKWARD\"}}";
    HttpResponse<String> conflict = call("PUT", "/rest/structure-gantt/1.0/config/" + id, "{\"name\":\"Release plan\",\"params\":" + params + ",\"overrides\":[" + slice + "," + slice + "]}");
    assertEquals(400, conflict.statusCode(), conflict.body());
    assertTrue(conflict.body().contains("\"overrides\":{\"0\":{\"params\":{\"fsLinkTypeId\":"), conflict.body());
    // the second slice's conflict is filed under its own index, beside the first
    assertTrue(conflict.body().contains("}},\"1\":{\"params\":{\"fsLinkTypeId\":"), conflict.body());
    assertFalse(call("GET", "/rest/structure-gantt/1.0/config/" + id, null).body().contains("\"Tasks\""));
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }

  private static PluginLicense licence() {
    return new PluginLicense() {
      public String getDescription() { return "Commercial, 10 users"; }
      public boolean isValid() { return true; }
      public boolean isEvaluation() { return false; }
      public Option<DateTime> getExpiryDate() { return Option.some(new DateTime(2030, 1, 1, 0, 0)); }
      public Option<DateTime> getMaintenanceExpiryDate() { return Option.none(); }
      public Option<LicenseError> getError() { return Option.none(); }
    };
  }
}
