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
import com.almworks.structure.gantt.leveling.IntLevelingPriority;
import com.almworks.structure.gantt.leveling.LevelingPriority;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import static com.almworks.structure.gantt.ServedGantt.licence;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A slice's leveling priority on a numeric field (attribute provider attribute-leveling-priority, LevelingPriorityAttributeProvider),
 * read through the main plug-in's attribute service as the leveling reads it (seed estimate-seed.json: Story Points 5 on
 * DES-1, none on DES-2).
 */
class LevelingPriorityAttributeTest {
  @Test
  void numericFieldGivesIntPriority() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(licence());
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.home = Files.createTempDirectory("gantt-leveling-priority");
    config.seed = Paths.get("src/test/resources/estimate-seed.json");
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
      // A customfield attribute on field 10200 read in the leveling priority format, so values
      // come back as LevelingPriority objects, not plain numbers.
      AttributeSpec<LevelingPriority> spec =
        new AttributeSpec<>("customfield", LevelingPriorityFormat.LEVELING_PRIORITY_FORMAT, Map.of("fieldId", 10200));

      ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
      // Both issues are top-level rows in this order, so rows.get(0) is DES-1 and rows.get(1) is
      // DES-2.
      for (String key : new String[]{"DES-1", "DES-2"}) {
        builder.nextRow(CoreIdentities.issue(ComponentAccessor.getIssueManager().getIssueObject(key).getId()));
      }
      ImmutableItemForest forest = builder.build();
      LongList rows = forest.getForest().getRows();
      RowValues values = StructureAuth.sudo(() ->
        structure.component(StructureAttributeService.class).getAttributeValues(forest, rows, Collections.singletonList(spec)));
      // Story Points 5 on DES-1 becomes an int priority of 5, compared with equals.
      assertEquals(new IntLevelingPriority(5), values.get(rows.get(0), spec));
      // no value in the field: no priority (the leveling's resolver gives the default)
      assertNull(values.get(rows.get(1), spec));
    } finally {
      // Stopped in finally so a failed assertion does not leave the server running.
      launcher.stop();
    }
  }
}
