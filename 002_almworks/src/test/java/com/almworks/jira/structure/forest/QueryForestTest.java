package com.almworks.jira.structure.forest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;

import java.nio.file.Path;
import java.nio.file.Paths;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A query's forest without the REST layer: the forest service answers a JQL query's spec with the query's skeleton, one row of a
 * transient JQL inserter (it runs as no user, and this seed's projects are browsable only by named users, so it inserts no issue).
 */
class QueryForestTest {
  @TempDir
  Path home;

  @Test
  void jqlQueryForestIsTheQuerySkeleton() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      // Waits at most 200 × 50 ms = 10 s for the plug-in to start. Running out of time does not
      // fail here; the assertions below do.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      Forest forest = plugin.component(ForestService.class).getForestSource(ForestSpec.sQuery("jql", "project = DES")).getLatest().getForest();
      // The forest holds only the inserter's own row. It runs as no user, finds no issue in DES,
      // and so inserts nothing under it.
      assertEquals(1, forest.size());
      ItemIdentity item = plugin.component(RowManager.class).getRow(forest.getRow(0)).getItemId();
      assertTrue(CoreIdentities.isGenerator(item));
      // The generator item's long id maps back to the module that makes it, which is the JQL
      // inserter.
      assertEquals("com.almworks.jira.structure:inserter-jql", plugin.component(GeneratorManagerInternals.class).getModuleKey(item.getLongId()));
    } finally {
      launcher.stop();
    }
  }
}
