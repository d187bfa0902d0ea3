package com.almworks.structure.gantt.attributes;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.Sprint;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.licence;

/**
 * The sprint a gantt schedules an issue by (attribute gantt-sprint, GanttSprintLoaderProvider), read through the main
 * plug-in's attribute service from the add-on started with the agile stand-in (seed agile-seed.json: DES-1 in the closed
 * Sprint 1, DES-2 in the active Sprint 2, DES-3 in none); with the agile add-on disabled there is no sprint attribute.
 */
class GanttSprintAttributeTest {
  @Test
  void issuesWithAndWithoutASprint() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(licence());
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.home = Files.createTempDirectory("gantt-sprint");
    // The agile seed comes from the main plug-in's test resources.
    config.seed = Paths.get("../002_almworks/src/test/resources/agile-seed.json");
    config.services.register(PluginLicenseManager.class, licences);
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin structure = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = structure.component(StructureLifecycle.class);
      // Waits at most 200 × 50 ms = 10 s for the main plug-in to run; a timeout does not fail
      // here.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) Thread.sleep(50);
      // Drops cached licence state so the licence set above is read.
      structure.component(StructureLicenseManagerImpl.class).clearCaches();
      // The add-on's own integration component; the same object is asked again after the agile
      // add-on is disabled.
      GreenHopperIntegration agile = launcher.plugins().getPlugin("com.almworks.structure.gantt").component(GreenHopperIntegration.class);
      AttributeSpec<Sprint> spec = GanttSprintLoaderProvider.getSprintSpec(agile);
      // While the agile add-on is enabled a sprint spec exists.
      assertNotNull(spec);

      Map<String, Sprint> byKey = StructureAuth.sudo(() -> sprints(structure, spec));
      assertEquals("Sprint 2", byKey.get("DES-2").getName());
      assertEquals(Sprint.State.ACTIVE, byKey.get("DES-2").getState());
      assertEquals("Sprint 1", byKey.get("DES-1").getName());
      // an issue in no sprint has none
      assertTrue(byKey.containsKey("DES-3"));
      assertNull(byKey.get("DES-3"));

      // the agile add-on disabled: the sprint field is gone, so is the attribute
      HttpRequest disable = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/plugins/1.0/com.pyxis.greenhopper.jira-key"))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
        .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"enabled\": false}")).build();
      // The plug-in REST resource disables the agile add-on by its key; 200 means the change was
      // accepted.
      assertEquals(200, HttpClient.newHttpClient().send(disable, HttpResponse.BodyHandlers.ofString()).statusCode());
      assertNull(GanttSprintLoaderProvider.getSprintSpec(agile));
    } finally {
      // Stopped in finally so a failed assertion does not leave the server running.
      launcher.stop();
    }
  }

  /**
   * Builds a forest of the three issues as top-level rows in the keys' order, so rows.get(i)
   * belongs to keys[i].
   */
  private static Map<String, Sprint> sprints(LoadedPlugin structure, AttributeSpec<Sprint> spec) {
    String[] keys = {"DES-1", "DES-2", "DES-3"};
    ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
    for (String key : keys) builder.nextRow(CoreIdentities.issue(ComponentAccessor.getIssueManager().getIssueObject(key).getId()));
    ImmutableItemForest forest = builder.build();
    LongList rows = forest.getForest().getRows();
    RowValues values = structure.component(StructureAttributeService.class).getAttributeValues(forest, rows, Collections.singletonList(spec));
    Map<String, Sprint> byKey = new HashMap<>();
    for (int i = 0; i < keys.length; i++) byKey.put(keys[i], values.get(rows.get(i), spec));
    return byKey;
  }
}
