package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two structures backed up, restored over HTTP into an empty database with the same forests; a missing file refused; a 2.x backup imported (a backup of an unknown version refused). */
class StructureRestoreTest {
  /**
   * Two homes, so the restore lands in a database that never held the backed-up structures.
   */
  @TempDir
  Path first;
  @TempDir
  Path second;

  @Test
  void restoresABackupOfTwoStructuresIntoAnEmptyDatabase() throws Exception {
    File backup;
    Launcher source = start(first);
    try {
      LoadedPlugin plugin = source.plugins().getPlugin("com.almworks.jira.structure");
      ApplicationUser admin = source.host().find(UserManager.class).getUserByName("admin");
      backup = StructureAuth.sudo(admin, false, () -> {
        // "Design": DES-1 with DES-2 under it; "Ops": DES-2, then DES-1
        make(plugin, admin, "Design", new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10100)).nextLevel().nextRow(CoreIdentities.issue(10101)).build());
        make(plugin, admin, "Ops", new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10101)).nextRow(CoreIdentities.issue(10100)).build());
        // The backup is a zip in the first home. getFinalFile is used because its name, not the
        // one asked for, is what is copied and posted below.
        return plugin.component(StructureBackupManager.class).backup().setFile(first.resolve("two").toFile()).setUseZip(true).backup().getFinalFile();
      });
    } finally {
      // The source is stopped before the target starts; each launcher has its own home.
      source.stop();
    }

    Launcher target = start(second);
    try {
      LoadedPlugin plugin = target.plugins().getPlugin("com.almworks.jira.structure");
      Files.createDirectories(second.resolve("import"));
      // The restore finds files by name in the target home's import folder, so the backup is
      // copied there.
      Files.copy(backup.toPath(), second.resolve("import").resolve(backup.getName()));
      String base = "http://localhost:" + target.port() + "/secure/admin/";
      HttpResponse<String> form = StructureSyncActionsTest.send(base + "StructureRestore.jspa", null);
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(form.body());
      assertTrue(token.find(), form.body());

      // A file name not in the import folder is refused on the form, with the error on
      // restoreFilename.
      HttpResponse<String> missing = StructureSyncActionsTest.send(base + "StructureRestore!apply.jspa",
        "atl_token=" + token.group(1) + "&execute=true&restoreFilename=none.zip");
      assertTrue(missing.body().contains("data-field=\"restoreFilename\""), missing.body());

      HttpResponse<String> started = StructureSyncActionsTest.send(base + "StructureRestore!apply.jspa",
        "atl_token=" + token.group(1) + "&execute=true&restoreHistories=true&restoreFilename=" + backup.getName());
      String result = resultUrl(started);
      // The result link is cut at the action name and put after base, whatever prefix it came
      // with.
      String page = StructureSyncActionsTest.send(base + result.substring(result.indexOf("StructureRestore.jspa")), null).body();
      assertTrue(page.contains("id=\"restored\"") && page.contains("data-aborted=\"false\"") && !page.contains("class=\"problem\""), page);

      ApplicationUser admin = target.host().find(UserManager.class).getUserByName("admin");
      StructureAuth.sudo(admin, false, () -> {
        StructureManager structures = plugin.component(StructureManager.class);
        assertEquals("Design", structures.getStructure(1L, null).getName());
        assertEquals("Ops", structures.getStructure(2L, null).getName());
        // Rows read as "issue id:depth": 10100 at depth 0, with 10101 under it at depth 1.
        assertEquals(List.of("10100:0", "10101:1"), rows(plugin, 1));
        // Both issues sit at depth 0, in the order they were added.
        assertEquals(List.of("10101:0", "10100:0"), rows(plugin, 2));
        return null;
      });
    } finally {
      target.stop();
    }
  }

  @Test
  void importsA2xBackup() throws Exception {
    Launcher target = start(second);
    try {
      LoadedPlugin plugin = target.plugins().getPlugin("com.almworks.jira.structure");
      Files.createDirectories(second.resolve("import"));
      // A hand-written 2.3 backup: the first structure's forest nests issue 10101 under 10100, and
      // the second lists both at the top level.
      Files.writeString(second.resolve("import").resolve("old.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<structure-backup version=\"2.3\"><structures>"
        + "<structure id=\"1\"><name>Plan</name><forest version=\"4\"><issue id=\"10100\"><issue id=\"10101\"/></issue></forest></structure>"
        + "<structure id=\"2\"><name>Ops</name><forest version=\"1\"><issue id=\"10101\"/><issue id=\"10100\"/></forest></structure>"
        + "</structures></structure-backup>");
      // A backup whose version is 1.0; it is expected to be refused on the form before any import
      // starts.
      Files.writeString(second.resolve("import").resolve("unknown-version.xml"), "<structure-backup version=\"1.0\"><structures/></structure-backup>");
      String base = "http://localhost:" + target.port() + "/secure/admin/";
      String form = StructureSyncActionsTest.send(base + "StructureRestore.jspa", null).body();
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(form);
      assertTrue(token.find(), form);

      HttpResponse<String> unknown = StructureSyncActionsTest.send(base + "StructureRestore!apply.jspa",
        "atl_token=" + token.group(1) + "&execute=true&restoreFilename=unknown-version.xml");
      assertTrue(unknown.body().contains("data-field=\"restoreFilename\""), unknown.body());

      HttpResponse<String> started = StructureSyncActionsTest.send(base + "StructureRestore!apply.jspa",
        "atl_token=" + token.group(1) + "&execute=true&restoreFilename=old.xml");
      String result = resultUrl(started);
      assertTrue(result != null, "the import did not finish");
      String page = StructureSyncActionsTest.send(base + result.substring(result.indexOf("StructureRestore.jspa")), null).body();
      assertTrue(page.contains("data-aborted=\"false\""), page);

      ApplicationUser admin = target.host().find(UserManager.class).getUserByName("admin");
      StructureAuth.sudo(admin, false, () -> {
        StructureManager structures = plugin.component(StructureManager.class);
        assertEquals("Plan", structures.getStructure(1L, null).getName());
        assertEquals(List.of("10100:0", "10101:1"), rows(plugin, 1));
        assertEquals(List.of("10101:0", "10100:0"), rows(plugin, 2));
        return null;
      });
    } finally {
      target.stop();
    }
  }

  /**
   * The process page that the action sent the browser to, followed as the browser follows it (it refreshes while the
   * process runs): the link of the finished process's result, else null.
   */
  static String resultUrl(HttpResponse<String> started) throws Exception {
    // The apply must answer with a redirect to the process page, not with a page of its own.
    assertEquals(302, started.statusCode(), started.body());
    String processPage = started.headers().firstValue("Location").orElseThrow();
    // Polls up to 100 × 100 ms = 10 s; returns null if no finished page with a result link turns
    // up in that time.
    for (int i = 0; i < 100; i++) {
      Thread.sleep(100);
      String page = StructureSyncActionsTest.send(processPage, null).body();
      // The result link is matched by its stateId parameter, with either case for the first
      // letter.
      Matcher result = Pattern.compile("href=\"([^\"]*[sS]tateId=\\d+)\"").matcher(page);
      // Both conditions are needed: a finished page without a result link keeps the loop polling.
      if (page.contains("data-status=\"FINISHED\"") && result.find()) return result.group(1);
    }
    return null;
  }

  /**
   * Starts with the seed most tests share.
   */
  static Launcher start(Path home) throws Exception {
    return start(home, "src/test/resources/seed.json");
  }

  /** The plug-in started on the seed in the home, licensed by the test's own call, once it runs. */
  static Launcher start(Path home, String seed) throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(StructureSyncActionsTest.licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get(seed);
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    StructureLifecycle lifecycle = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLifecycle.class);
    // Waits up to 200 × 50 ms = 10 s, and returns the launcher whether or not the plug-in reports
    // running by then.
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    return launcher;
  }

  /**
   * Creates a structure owned by admin, adds the whole forest at the top in one action, and
   * returns the new id. Callers run it under StructureAuth.sudo as admin.
   */
  static long make(LoadedPlugin plugin, ApplicationUser admin, String name, com.almworks.jira.structure.api.forest.item.ItemForest forest) throws Exception {
    long id = plugin.component(StructureManager.class).createStructure().setName(name).setOwner(admin).saveChanges().getId();
    plugin.component(ForestService.class).getForestSource(ForestSpec.unsecuredStructure(id)).apply(new ForestAction.Add(forest, 0, 0, 0));
    return id;
  }

  /** The structure's rows as issue id and depth. */
  static List<String> rows(LoadedPlugin plugin, long structure) throws Exception {
    Forest forest = plugin.component(ForestService.class).getForestSource(ForestSpec.skeleton(structure)).getLatest().getForest();
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < forest.size(); i++) {
      // Forest rows hold row ids; RowManager turns each one into its item, whose long id is the
      // issue id.
      ItemIdentity item = plugin.component(RowManager.class).getRow(forest.getRow(i)).getItemId();
      rows.add(item.getLongId() + ":" + forest.getDepth(i));
    }
    return rows;
  }
}
