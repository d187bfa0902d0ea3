package com.almworks.structure.gantt.resources;

import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.ServedGantt;
import com.almworks.structure.gantt.assembly.GanttAssembly;
import com.almworks.structure.gantt.config.AOGanttConfigBeanManager;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.GanttConfigDto;
import com.almworks.structure.gantt.config.ServerGanttPermissions;
import com.almworks.structure.gantt.config.ServerSlicesProvider;
import com.almworks.structure.gantt.config.cache.AssemblyCache;
import com.almworks.structure.gantt.forest.GanttForest;
import com.almworks.structure.gantt.forest.GanttForestProviderImpl;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.identity.IdResolverFactoryKt;
import com.almworks.structure.gantt.services.GanttNotFoundException;
import launcher.LoadedPlugin;
import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * A gantt's rows as the service provider will see them: DES-2 under DES-1, each assigned in the host;
 * the assembly makes the parent a group of its child task, the assignment provider gives each row its assignee by the
 * configuration's resourcesSpec (issue rows read from the issue index). The resources forest over HTTP has a row for
 * each task's assignee.
 */
class GanttAssignmentsTest {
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
  void parentIsGroupAndRowsHaveTheirAssignees() throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    update(spec, "{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:1:10101,-3:0:10102\",\"under\":0,\"after\":0,\"before\":0}");
    LoadedPlugin gantts = launcher.plugins().getPlugin("com.almworks.structure.gantt");
    // The configuration is made through the manager so it can carry a resourcesSpec: each row's
    // resource is its assignee.
    long configId = gantts.component(AOGanttConfigBeanManager.class).createConfig(new GanttConfigDto(0, "Plan", "",
      Collections.singletonMap("resourcesSpec", "{\"id\":\"assignee\",\"format\":\"user\"}"), Collections.emptyList(),
      ServerGanttPermissions.noOwnerPublic(), null, Collections.emptyList()));
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt",
      "{\"structureId\":" + structure + ",\"configId\":" + configId + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}");
    assertEquals(200, created.statusCode(), created.body());
    long ganttId = Long.parseLong(find("\"id\":(\\d+)", created.body()));

    Gantt gantt = gantts.component(GanttManager.class).getGantt(ganttId).get();
    GanttForest forest = gantts.component(GanttForestProviderImpl.class).getGanttForest(gantt);
    // Forest rows 0 and 1 are the parent and its child, in forest order.
    long parent = forest.getForest().getRow(0), child = forest.getForest().getRow(1);
    GanttAssembly assembly = gantts.component(AssemblyCache.class).get(ganttId);
    assertEquals(BarType.GROUP, assembly.getType(parent));
    assertEquals(BarType.TASK, assembly.getType(child));
    // The child's group is its parent row.
    assertEquals(parent, assembly.getGroup(child));
    assertFalse(assembly.isHidden(parent));

    Config<GanttConfigDto> config = gantts.component(ServerSlicesProvider.class).get(ganttId);
    GanttAssignmentProvider assignments = gantts.component(JiraAssignmentProviderFactory.class).createAssignmentProvider(gantt,
      ForestSpec.structure(structure).getUnsecured(), IdResolverFactoryKt.getIdResolver(forest,
        launcher.plugins().getPlugin("com.almworks.jira.structure").component(ItemTypeRegistry.class)), config);
    Map<Long, ResourceAssignment> byRow = assignments.getAssignmentsMap(forest.getRowIds());
    // The parent row is a group, yet it still gets its own assignee, one user at 100.
    assertEquals(Collections.singletonMap(CoreIdentities.user("alice"), 100), byRow.get(parent).getAssignment());
    assertEquals(Collections.singletonMap(CoreIdentities.user("admin"), 100), byRow.get(child).getAssignment());

    // An unknown gantt throws rather than giving null.
    assertThrows(GanttNotFoundException.class, () -> gantts.component(AssemblyCache.class).get(999L));

    // over HTTP: the resources forest (one row a resource of a task: DES-1 is a group) as the requesting user's query
    String resources = resourcesForest(structure, ganttId);
    // The number captured is the item type before "//<user>". Both users share it, and the forest
    // maps it to the user item type.
    String userType = find(":0:(\\d+)//admin", resources);
    assertEquals(userType, find(":0:(\\d+)//alice", resources));
    assertTrue(resources.contains("\"" + userType + "\":\"com.almworks.jira.structure:type-user\""), resources);
    // The forest call still answers 200 (resourcesForest asserts it) but holds no user rows.
    assertFalse(resourcesForest(structure, 999).contains("type-user"), "an unknown gantt has no resources");
  }

  private String resourcesForest(long structure, long ganttId) throws Exception {
    // The skeleton query is JSON inside a JSON string, hence the escaped quotes.
    String spec = "{\"sQuery\":{\"type\":\"com.almworks.structure.gantt:resources-skeleton-factory\",\"query\":\"{\\\"structureId\\\":"
      + structure + ",\\\"ganttId\\\":" + ganttId + "}\"}}";
    HttpResponse<String> forest = call("GET", "/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null);
    assertEquals(200, forest.statusCode(), forest.body());
    return forest.body();
  }

  private void update(String spec, String action) throws Exception {
    // The forest version is read again before each update, since the update must quote the current
    // one.
    String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null).body();
    HttpResponse<String> updated = call("POST", "/rest/structure/2.0/forest/update",
      "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}");
    assertEquals(200, updated.statusCode(), updated.body());
  }

  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    return ServedGantt.call(launcher, method, path, json);
  }
}
