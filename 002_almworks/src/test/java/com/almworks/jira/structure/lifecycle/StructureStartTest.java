package com.almworks.jira.structure.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseSource;
import com.almworks.jira.structure.api.extension.license.StructureLicenseError;
import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.generator.PersistentGeneratorManager;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.structure.commons.db.AOLock;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.joda.time.DateTime;
import org.junit.jupiter.api.io.TempDir;

/** The main plug-in started in the host launcher, its components started, its data in the embedded database. */
class StructureStartTest {
  /**
   * A fresh directory for each test, so every launch starts on an empty embedded database.
   */
  @TempDir
  Path home;

  /**
   * The host's licence store, registered as a service in start(); tests set licences here and the
   * plug-in reads them from it.
   */
  private final InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();

  private Launcher start() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    // Port 0 leaves the choice of port to the launcher; requests read it back through port().
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    // The plug-in is loaded from the build output, so the classes must be compiled before the test
    // runs.
    config.plugins.add(Paths.get("target/classes"));
    return Launcher.start(config);
  }

  /**
   * Polls up to 200 times at 50 ms, about 10 s in all, then fails the test if the plug-in is still
   * not running.
   */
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
      String descriptor = new String(Files.readAllBytes(Paths.get("src/main/resources/atlassian-plugin.xml")), StandardCharsets.UTF_8);
      List<String> declared = new ArrayList<>();
      // Only elements written as "<attribute-provider " with a class attribute are caught, and the
      // providers must come back in the descriptor's order.
      for (Matcher m = Pattern.compile("<attribute-provider [^>]*class=\"([^\"]+)\"").matcher(descriptor); m.find(); ) declared.add(m.group(1));
      assertEquals(declared, plugin.component(ExtensionService.class).getItemAttributeProviders().stream()
        .map(provider -> provider.getClass().getName()).collect(Collectors.toList()));

      // the generator store, through the database layer (AOHelper, AO lock, initializer) on the empty database
      PersistentGeneratorManager generators = plugin.component(PersistentGeneratorManager.class);
      // The first spec carries parameters and owning structure 1; the second has null for both.
      long first = generators.createGenerator(new GeneratorSpec("com.almworks.jira.structure:inserter-jql",
        Collections.singletonMap("jql", "project = DES"), 1L));
      long second = generators.createGenerator(new GeneratorSpec("com.almworks.jira.structure:extender-subtasks", null, null));
      assertNotEquals(first, second);
      assertEquals("project = DES", generators.getGenerator(first).getParameters().get("jql"));
      assertEquals(Long.valueOf(1L), generators.getGenerator(first).getOwningStructure());
      // Deleting an existing generator reports true, after which it is no longer found.
      assertTrue(generators.deleteGenerator(second));
      assertNull(generators.getGenerator(second));

      // disabling the plug-in stops the components: the lifecycle no longer reports running
      launcher.plugins().disablePlugin("com.almworks.jira.structure");
      // The lifecycle fetched before disabling is still asked, so this checks the same instance
      // was stopped.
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
        // The lock is held by the test thread; calls made on this thread still succeed.
        lock.lock();
        assertTrue(lock.isLockedByCurrentThread());
        long mine = generators.createGenerator(spec);
        // The other thread's refusal arrives wrapped by the future as an ExecutionException.
        ExecutionException refused = assertThrows(ExecutionException.class, () -> other.submit(() -> generators.createGenerator(spec)).get());
        assertInstanceOf(StructureStoppedException.class, refused.getCause());
        lock.unlock();
        // Once unlocked, the same call from the other thread succeeds and gets its own id.
        assertNotEquals(mine, (long) other.submit(() -> generators.createGenerator(spec)).get());
      } finally {
        other.shutdown();
      }
    } finally {
      launcher.stop();
    }
  }

  /** The licence state: none until the host's plug-in licence store holds one (the test's own call); an expired one is refused. */
  @Test
  void licenceStateFollowsTheHostLicenceStore() throws Exception {
    Launcher launcher = start();
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      running(plugin);
      StructureLicenseManagerImpl licenseManager = plugin.component(StructureLicenseManagerImpl.class);
      // Nothing is in the licence store yet, so the effective licence is DISABLED.
      assertFalse(licenseManager.isLicensed());
      assertEquals(LicenseData.DISABLED, licenseManager.getEffectiveLicense());

      licences.setLicense(licence(null));
      licenseManager.clearCaches();   // as after an administrator's change: the cached state is dropped
      assertTrue(licenseManager.isLicensed());
      assertEquals(LicenseSource.MARKETPLACE, licenseManager.getEffectiveLicense().getLicenseSource());

      licences.setLicense(licence(LicenseError.EXPIRED));
      // The cache is dropped again, or the valid licence read above could still be answered.
      licenseManager.clearCaches();
      assertFalse(licenseManager.isLicensed());
      assertNotEquals(StructureLicenseError.NO_ERROR, licenseManager.getEffectiveLicense().getLicenseError());
    } finally {
      launcher.stop();
    }
  }

  /**
   * A null error gives a valid licence. The expiry date is in the future either way, so only the
   * error separates the valid licence from the expired one.
   */
  private static PluginLicense licence(LicenseError error) {
    return new PluginLicense() {
      public String getDescription() { return "Commercial, 10 users"; }
      public boolean isValid() { return error == null; }
      public boolean isEvaluation() { return false; }
      public Option<LicenseError> getError() { return error == null ? Option.none() : Option.some(error); }
      public Option<DateTime> getExpiryDate() { return Option.some(new DateTime(2030, 1, 1, 0, 0)); }
      public Option<DateTime> getMaintenanceExpiryDate() { return Option.none(); }
    };
  }
}
