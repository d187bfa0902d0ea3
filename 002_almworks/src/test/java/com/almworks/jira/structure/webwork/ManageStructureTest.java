package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The structures page lists and searches structures; an unknown current structure falls back to the recent ones. */
class ManageStructureTest {
  @TempDir
  Path home;

  @Test
  void listsAndSearchesStructures() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(StructureSyncActionsTest.licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    // Port 0 lets the launcher take any free port, and the page URL is built from launcher.port().
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      ApplicationUser admin = launcher.host().find(UserManager.class).getUserByName("admin");
      StructureAuth.sudo(admin, false, () -> {
        // Alpha is owned by admin, and anyone may view it. Alice can therefore see it but not edit
        // it.
        plugin.component(StructureManager.class).createStructure().setName("Alpha plan").setOwner(admin)
          .setPermissions(Collections.singletonList(new PermissionRule.SetLevel(new PermissionSubject.Anyone(), PermissionLevel.VIEW))).saveChanges();
        // Gamma is owned by alice, so it must show up in her search for structures she can edit.
        plugin.component(StructureManager.class).createStructure().setName("Gamma plan")
          .setOwner(launcher.host().find(UserManager.class).getUserByName("alice")).saveChanges();
        // Beta sits beside Alpha so that the name search has something to leave out.
        return plugin.component(StructureManager.class).createStructure().setName("Beta plan").setOwner(admin).saveChanges();
      });
      String page = "http://localhost:" + launcher.port() + "/secure/ManageStructure.jspa";

      HttpResponse<String> all = StructureSyncActionsTest.send(page + "?view=all", null);
      assertTrue(all.body().contains("<td class=\"name\">Alpha plan</td>") && all.body().contains("<td class=\"name\">Beta plan</td>"), all.body());

      // "alp" in lower case finds "Alpha plan", so the name search here ignores case.
      HttpResponse<String> found = StructureSyncActionsTest.send(page + "?view=search&searchType=structure-params&searchName=alp", null);
      assertTrue(found.body().contains("Alpha plan"), found.body());
      assertFalse(found.body().contains("Beta plan"), found.body());

      // alice may only view Alpha: a search for structures she can edit leaves it out
      HttpResponse<String> editable = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(page + "?view=search&searchType=structure-params&searchLevel=2"))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
      assertTrue(editable.body().contains("Gamma plan"), editable.body());
      assertFalse(editable.body().contains("Alpha plan"), editable.body());

      // No structure 999 exists, so the page falls back to the recent view instead of failing.
      HttpResponse<String> unknown = StructureSyncActionsTest.send(page + "?id=999", null);
      assertTrue(unknown.body().contains("data-view=\"recent\""), unknown.body());
    } finally {
      launcher.stop();
    }
  }
}
