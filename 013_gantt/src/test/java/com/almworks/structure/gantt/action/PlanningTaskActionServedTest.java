package com.almworks.structure.gantt.action;

import com.almworks.structure.gantt.ServedGantt;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.planningtask.PlanningTaskManager;
import com.almworks.jira.structure.generic.GenericItemFieldAccessor;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import launcher.Launcher;
import launcher.LoadedPlugin;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.licence;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * A chart action on a planning task's row: the chart's action posted to {@code /chart/{ganttId}/actions} is written to the task
 * through the main plug-in's {@code PlanningTaskManager}. Seed planning-task-seed.json: DES-1, an issue type for tasks.
 */
class PlanningTaskActionServedTest {
  /**
   * Version 0 is sent wherever the create call asks for a forest or items version.
   */
  private static final String VERSION = "{\"signature\":0,\"version\":0}";

  @TempDir
  Path home;

  private Launcher launcher;

  @BeforeEach
  void start() throws Exception {
    // The licence manager is registered before start so both plug-ins see it. It is filled only
    // after start, below.
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.home = home;
    config.seed = Paths.get("src/test/resources/planning-task-seed.json");
    config.services.register(PluginLicenseManager.class, licences);
    // Replaces the host's field configuration so creating a planning task meets no hidden or
    // required field.
    config.services.register(FieldLayoutManager.class, new ShownFields());
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    // Set after start. The main plug-in's licence manager is then cleared of caches so the licence
    // just set is read.
    licences.setLicense(licence());
    launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLicenseManagerImpl.class).clearCaches();
  }

  @AfterEach
  void stop() throws Exception {
    launcher.stop();
  }

  /** A planning task's start date set from the chart is the task's stored value; a row whose task is gone is refused. */
  @Test
  void startDateSetOnAPlanningTaskRow() throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
    assertEquals(200, call("POST", "/rest/structure/2.0/forest/update", "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest)
      + ",\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10100\",\"under\":0,\"after\":0,\"before\":0}]}").statusCode());
    // Enables project 10000 for the main plug-in; the planning tasks below are created in that
    // project.
    assertEquals(200, call("POST", "/rest/structure/2.0/configuration/projects/add", "[10000]").statusCode());
    String[] rows = new String[2];
    long[] tasks = new long[2];
    for (int i = 0; i < 2; i++) {
      // Row id -100 is a temporary id for the new row. The server's id for it is read back from
      // newRowIds.
      HttpResponse<String> created = call("POST", "/rest/structure/2.0/item/create", "{\"forest\":{\"spec\":" + spec + ",\"version\":" + VERSION + "},"
        + "\"items\":{\"version\":" + VERSION + "},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,\"parameters\":{\"0:CreateAnyway\":true},"
        + "\"item\":{\"type\":\"com.almworks.jira.structure:type-planning-task\",\"values\":{\"summary\":\"Plan " + i + "\","
        + "\"params\":{\"project\":10000,\"issuetype\":\"10001\"}}}}");
      // The task's id is the number after "type-planning-task/" in its item identity.
      tasks[i] = Long.parseLong(find("type-planning-task/(\\d+)\"", created.body()));
      rows[i] = find("\"newRowIds\":\\[(\\d+)\\]", created.body());
    }
    // The gantt is made after both tasks exist, so both rows are in the structure it charts.
    long gantt = ganttOf(structure);

    HttpResponse<String> set = actions(gantt, "{\"type\":\"changeStartDate\",\"rowId\":" + rows[0] + ",\"newStartDate\":20260108090000}");
    assertEquals(200, set.statusCode(), set.body());
    LoadedPlugin structurePlugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
    StructureField<?> startField = structurePlugin.component(StructureFieldManager.class).getStructureField("customfield_10300");
    GenericItemFieldAccessor task = (GenericItemFieldAccessor) structurePlugin.component(PlanningTaskManager.class).getPlanningTask(tasks[0]);
    // The main plug-in stores the start as a Date, which must equal the UTC instant sent in the
    // change.
    assertEquals(Instant.parse("2026-01-08T09:00:00Z"), ((Date) task.getFieldValue(startField)).toInstant());

    // the second task removed from storage, its row kept: the change finds no planning task and is refused
    structurePlugin.component(GenericItemManager.class).deleteItem(CoreIdentities.planningTask(tasks[1]));
    HttpResponse<String> gone = actions(gantt, "{\"type\":\"changeStartDate\",\"rowId\":" + rows[1] + ",\"newStartDate\":20260109090000}");
    assertEquals(409, gone.statusCode(), gone.body());
    assertTrue(gone.body().contains("There is no such planning task"), gone.body());
  }

  /** The host's field configuration as an administrator sets it: every field shown, none required. */
  private static class ShownFields implements FieldLayoutManager {
    /**
     * Every project gets the same layout, so the project is dropped.
     */
    public FieldLayout getFieldLayout(Project project, String issueTypeId) { return getFieldLayout((Long) null, issueTypeId); }

    public FieldLayout getFieldLayout(Long projectId, String issueTypeId) {
      return new FieldLayout() {
        public FieldLayoutItem getFieldLayoutItem(OrderableField field) { return getFieldLayoutItem(field.getId()); }
        public FieldLayoutItem getFieldLayoutItem(String fieldId) {
          return new FieldLayoutItem() {
            // No field is named in any item, and none is required.
            public OrderableField getOrderableField() { return null; }
            public boolean isRequired() { return false; }
          };
        }
        // Empty lists: no field is placed or shown by the layout.
        public List<FieldLayoutItem> getFieldLayoutItems() { return Collections.emptyList(); }
        public List<FieldLayoutItem> getVisibleLayoutItems(ApplicationUser user, Project project, List<String> issueTypes) { return Collections.emptyList(); }
        public List<FieldLayoutItem> getVisibleLayoutItems(Project project, List<String> issueTypes) { return Collections.emptyList(); }
      };
    }
  }

  private HttpResponse<String> actions(long gantt, String... changes) throws Exception {
    return call("POST", "/rest/structure-gantt/1.0/chart/" + gantt + "/actions",
      "{\"zoneId\":\"UTC\",\"changes\":[" + String.join(",", changes) + "]}");
  }

  /** A gantt on a configuration with the dialog's defaults and the seed's start field. */
  private long ganttOf(long structure) throws Exception {
    String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", call("GET", "/rest/structure-gantt/1.0/config/meta", null).body());
    String params = defaults.substring(0, defaults.length() - 1) + ",\"allowManualScheduling\":true,"
      + "\"startDateSpec\":\"{\\\"id\\\":\\\"customfield\\\",\\\"params\\\":{\\\"fieldId\\\":10300},\\\"format\\\":\\\"time\\\"}\"}";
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
