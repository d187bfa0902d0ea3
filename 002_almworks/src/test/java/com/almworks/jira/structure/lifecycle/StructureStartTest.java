package com.almworks.jira.structure.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.attribute.distinct.NonUniqueItemsProvider;
import com.almworks.jira.structure.extension.attribute.ManuallyAdjustedProvider;
import com.almworks.jira.structure.extension.attribute.PrimitivesProvider;
import com.almworks.jira.structure.extension.attribute.SumProvider;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.generator.PersistentGeneratorManager;
import com.almworks.structure.commons.db.AOLock;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** M1: the main plug-in started in the host launcher, its components started, its data in the embedded database. */
class StructureStartTest {
  @TempDir
  Path home;

  private Launcher start() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    return Launcher.start(config);
  }

  private static StructureLifecycle running(LoadedPlugin plugin) throws InterruptedException {
    StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    assertTrue(lifecycle.isPluginRunning());
    return lifecycle;
  }

  @Test
  void startsComponentsAndKeepsDataInTheDatabase() throws Exception {
    Launcher launcher = start();
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = running(plugin);
      // the extension look-up answers from the enabled module descriptors: the attribute loader providers are the
      // modules of the plug-in's own type "attribute-provider", made through its descriptor class
      assertEquals(Arrays.asList(PrimitivesProvider.class, ManuallyAdjustedProvider.class, SumProvider.class, NonUniqueItemsProvider.class),
        plugin.component(ExtensionService.class).getItemAttributeProviders().stream().map(Object::getClass).collect(Collectors.toList()));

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

  /** While one thread holds the database lock (as a restore does), other threads' storage calls are refused. */
  @Test
  void lockedDatabaseRefusesOtherThreads() throws Exception {
    Launcher launcher = start();
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      running(plugin);
      PersistentGeneratorManager generators = plugin.component(PersistentGeneratorManager.class);
      AOLock lock = plugin.component(AOLock.class);
      GeneratorSpec spec = new GeneratorSpec("com.almworks.jira.structure:sorter-rank", null, null);
      ExecutorService other = Executors.newSingleThreadExecutor();
      try {
        lock.lock();
        assertTrue(lock.isLockedByCurrentThread());
        long mine = generators.createGenerator(spec);
        ExecutionException refused = assertThrows(ExecutionException.class, () -> other.submit(() -> generators.createGenerator(spec)).get());
        assertInstanceOf(StructureStoppedException.class, refused.getCause());
        lock.unlock();
        assertNotEquals(mine, (long) other.submit(() -> generators.createGenerator(spec)).get());
      } finally {
        other.shutdown();
      }
    } finally {
      launcher.stop();
    }
  }
}
