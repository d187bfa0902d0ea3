package com.almworks.jira.structure.forest.gfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.property.AOBasedStructurePropertyService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generation configured, stopped and resumed: a structure's generation time limit (a structure property in the database) comes
 * before the global one; stopping a structure's generation blocks its spec until resumed.
 */
class GenerationLimitsTest {
  @TempDir
  Path home;

  @Test
  void structureLimitComesBeforeGlobalAndBlockingHoldsUntilResumed() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      GenerationManager generation = plugin.component(GenerationManager.class);
      // Structure 8 never gets a limit of its own, so it always shows the global one.
      ForestSpec s7 = ForestSpec.structure(7), s8 = ForestSpec.structure(8);

      // A null spec sets the global limit.
      generation.setGenerationTimeLimit(null, 60);
      generation.setGenerationTimeLimit(s7, 120);
      assertEquals(120, generation.getGenerationTimeLimit(s7));
      assertEquals(60, generation.getGenerationTimeLimit(s8));
      // A limit of 3 is refused, while 60 and 120 are taken.
      assertThrows(IllegalArgumentException.class, () -> generation.setGenerationTimeLimit(s8, 3));
      // A query spec takes no limit, even the 60 that structures accept.
      assertThrows(IllegalArgumentException.class, () -> generation.setGenerationTimeLimit(ForestSpec.sQuery("jql", "key = DES-1"), 60));

      // the structure's limit is read back from the database once the cache is cleared; removing the structure's
      // properties makes the global limit apply again
      AOBasedStructurePropertyService properties = (AOBasedStructurePropertyService) plugin.component(StructurePropertyService.class);
      properties.clearCaches();
      // Setting the limit stored exactly one property for structure 7.
      assertEquals(Collections.singleton("generationTimeLimit"), properties.getAllKeys(7));
      assertEquals(120, generation.getGenerationTimeLimit(s7));
      properties.removeAllProperties(7);
      // With the structure's properties gone, structure 7 falls back to the global 60.
      assertEquals(60, generation.getGenerationTimeLimit(s7));

      // stop blocks the spec (no generation was running), resume unblocks it once
      assertTrue(generation.block(s7).isEmpty());
      assertTrue(generation.isBlocked(s7));
      assertFalse(generation.isBlocked(s8));
      // The first unblock reports a change. The second finds nothing to unblock and returns false.
      assertTrue(generation.unblock(s7));
      assertFalse(generation.unblock(s7));
      assertFalse(generation.isBlocked(s7));
    } finally {
      launcher.stop();
    }
  }
}
