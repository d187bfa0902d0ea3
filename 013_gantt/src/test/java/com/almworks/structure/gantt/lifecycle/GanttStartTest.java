package com.almworks.structure.gantt.lifecycle;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.structure.commons.lifecycle.PluginLifecycleController;
import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.gantt.license.GanttLicenseManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.licence;

/** The add-on started in the host launcher after the main plug-in; its licence follows the host's licence store. */
class GanttStartTest {
  @TempDir
  Path home;

  /**
   * The host's licence store. The test sets a licence in it later and expects the add-on to see it
   * at once.
   */
  private final InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();

  @Test
  void startsAfterTheMainPluginAndReadsTheLicenceStore() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.home = home;
    config.seed = Paths.get("../002_almworks/src/test/resources/seed.json");
    // Registered before start so the add-on finds the store when it starts.
    config.services.register(PluginLicenseManager.class, licences);
    // the main plug-in's descriptor does not offer its plug-in helper yet: the test gives the add-on one (no answers)
    config.services.register(StructurePluginHelper.class, (StructurePluginHelper) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[]{StructurePluginHelper.class}, (proxy, method, args) -> null));
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin gantt = launcher.plugins().getPlugin("com.almworks.structure.gantt");
      assertTrue(gantt.isEnabled());
      // isPluginStarted is not public and is declared on PluginLifecycleController.
      // getDeclaredMethod does not find inherited methods, so it must be asked of that class, not
      // of GanttLifecycle.
      Method started = PluginLifecycleController.class.getDeclaredMethod("isPluginStarted");
      started.setAccessible(true);
      assertEquals(true, started.invoke(gantt.component(GanttLifecycle.class)));

      // the main plug-in asks the add-on's module "gantt-license-manager" by name
      Object module = launcher.plugins().getEnabledPlugin("com.almworks.structure.gantt").getModuleDescriptor("gantt-license-manager").getModule();
      assertInstanceOf(GanttLicenseManager.class, module);
      // With no licence stored, the add-on is unlicensed and its licence counts as expiring.
      assertEquals(false, CommonHacks.callMethod(module, "isLicensed"));
      assertTrue(((GanttLicenseManager) module).isLicenseExpiring());
      licences.setLicense(licence());
      // No restart is needed: the licence set in the store is read on the next call.
      assertEquals(true, CommonHacks.callMethod(module, "isLicensed"));

      // the checker over HTTP: an administrator sees the main plug-in enabled and its version
      String status = get(launcher, "/rest/structure-gantt-checker/1.0/status", "admin:admin");
      assertTrue(status.contains("\"structureVersion\":\"1.0\""), status);
      // the set-up page after an update sends the administrator to the upgrade notes; others get the security breach page
      HttpURLConnection setup = open(launcher, "/secure/GanttPluginSetupAction.jspa?update=true", "admin:admin");
      // Must come before the header is read, since getHeaderField connects. With redirects
      // followed, the Location of the redirect itself would not be visible.
      setup.setInstanceFollowRedirects(false);
      assertTrue(setup.getHeaderField("Location").endsWith("/upgraded"));
      assertEquals(403, open(launcher, "/secure/GanttPluginSetupAction.jspa", "alice:alice").getResponseCode());

      // Kept last because the checks above need the main plug-in enabled.
      launcher.plugins().disablePlugin("com.almworks.jira.structure");
      assertTrue(get(launcher, "/rest/structure-gantt-checker/1.0/status", "admin:admin").contains("Structure is not enabled."));
    } finally {
      launcher.stop();
    }
  }

  private static HttpURLConnection open(Launcher launcher, String path, String user) throws Exception {
    // launcher.port() gives the port actually taken.
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + launcher.port() + path).openConnection();
    // Basic authentication: "user:password" in Base64.
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    return c;
  }

  private static String get(Launcher launcher, String path, String user) throws Exception {
    HttpURLConnection c = open(launcher, path, user);
    // The status is checked first because getInputStream throws an IOException on an error status.
    assertEquals(200, c.getResponseCode());
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }
}
