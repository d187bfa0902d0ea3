package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** M2: the structures page lists and searches structures; an unknown current structure falls back to the recent ones. */
class ManageStructureTest {
  @TempDir
  Path home;

  @Test
  void listsAndSearchesStructures() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(StructureSyncActionsTest.licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      ApplicationUser admin = launcher.host().find(UserManager.class).getUserByName("admin");
      StructureAuth.sudo(admin, false, () -> {
        plugin.component(StructureManager.class).createStructure().setName("Alpha plan").setOwner(admin).saveChanges();
        return plugin.component(StructureManager.class).createStructure().setName("Beta plan").setOwner(admin).saveChanges();
      });
      String page = "http://localhost:" + launcher.port() + "/secure/ManageStructure.jspa";

      HttpResponse<String> all = StructureSyncActionsTest.send(page + "?view=all", null);
      assertTrue(all.body().contains("<td class=\"name\">Alpha plan</td>") && all.body().contains("<td class=\"name\">Beta plan</td>"), all.body());

      HttpResponse<String> found = StructureSyncActionsTest.send(page + "?view=search&searchType=structure-params&searchName=alp", null);
      assertTrue(found.body().contains("Alpha plan"), found.body());
      assertFalse(found.body().contains("Beta plan"), found.body());

      HttpResponse<String> unknown = StructureSyncActionsTest.send(page + "?id=999", null);
      assertTrue(unknown.body().contains("data-view=\"recent\""), unknown.body());
    } finally {
      launcher.stop();
    }
  }
}
