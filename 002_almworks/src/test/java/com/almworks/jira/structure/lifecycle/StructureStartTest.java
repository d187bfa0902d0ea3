package com.almworks.jira.structure.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.generator.PersistentGeneratorManager;
import com.atlassian.plugin.Plugin;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** M1: the main plug-in started in the host launcher, its components started, its data in the embedded database. */
class StructureStartTest {
  @TempDir
  Path home;

  @Test
  void startsComponentsAndKeepsDataInTheDatabase() throws Exception {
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
      assertTrue(lifecycle.isPluginRunning());

      // the generator store, through the database layer (AOHelper, AO lock, initializer) on the empty database
      PersistentGeneratorManager generators = plugin.component(PersistentGeneratorManager.class);
      long first = generators.createGenerator(new GeneratorSpec("com.almworks.jira.structure:inserter-jql",
        Collections.singletonMap("jql", "project = DES"), 1L));
      long second = generators.createGenerator(new GeneratorSpec("com.almworks.jira.structure:extender-subtasks", null, null));
      assertNotEquals(first, second);
      assertEquals("project = DES", generators.getGenerator(first).getParameters().get("jql"));
      assertEquals(Long.valueOf(1L), generators.getGenerator(first).getOwningStructure());
      assertTrue(generators.deleteGenerator(second));
      assertNull(generators.getGenerator(second));

      // disabling the plug-in stops the components: the lifecycle no longer reports running
      launcher.plugins().disablePlugin("com.almworks.jira.structure");
      assertTrue(!lifecycle.isPluginRunning());
    } finally {
      launcher.stop();
    }
  }
}
