package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A structure renamed through the edit page; the page of a structure that is not there. */
class EditStructureTest {
  @TempDir
  Path home;

  @Test
  void renamesAStructureAndRefusesAnUnknownOne() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(StructureSyncActionsTest.licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    // Port 0 lets the launcher take any free port, so every URL below is built from
    // launcher.port().
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      ApplicationUser admin = launcher.host().find(UserManager.class).getUserByName("admin");
      long id = StructureAuth.sudo(admin, false,
        () -> plugin.component(StructureManager.class).createStructure().setName("Plan").setOwner(admin).saveChanges().getId());
      String base = "http://localhost:" + launcher.port() + "/secure/";

      HttpResponse<String> page = StructureSyncActionsTest.send(base + "EditStructure.jspa?id=" + id, null);
      assertTrue(page.body().contains("name=\"name\" value=\"Plan\""), page.body());
      // The apply post must carry the atl_token that the edit page issued, so it is read from the
      // form and not made up.
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(page.body());
      assertTrue(token.find());
      // The time limit is posted back exactly as the page showed it, so only the name and
      // description differ from what is stored.
      Matcher limit = Pattern.compile("name=\"generationTimeLimit\" value=\"(\\d+)\"").matcher(page.body());
      assertTrue(limit.find());
      // In form encoding "Plan+Q2" is "Plan Q2" and "%5B%5D" is "[]", an empty list of permission
      // rules.
      HttpResponse<String> saved = StructureSyncActionsTest.send(base + "EditStructure!apply.jspa",
        "atl_token=" + token.group(1) + "&id=" + id + "&confirm=true&name=Plan+Q2&description=Second&permissions=%5B%5D&generationTimeLimit=" + limit.group(1));
      // A successful apply redirects. On any other status, the body is printed to show the error.
      assertEquals(302, saved.statusCode(), saved.body());
      assertEquals("Plan Q2", StructureAuth.sudo(admin, false, () -> plugin.component(StructureManager.class).getStructure(id, null).getName()));

      // No structure 999 was created on this fresh home, so the page has to report it as missing.
      HttpResponse<String> unknown = StructureSyncActionsTest.send(base + "EditStructure.jspa?id=999", null);
      assertTrue(unknown.body().contains("Structure #999 is not found."), unknown.body());
    } finally {
      launcher.stop();
    }
  }
}
