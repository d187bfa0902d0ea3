package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A backup's two structures migrated back over HTTP: one changed since (overwritten), one deleted since (made anew); nothing chosen refused. */
class StructureMigrateTest {
  @TempDir
  Path home;

  @Test
  void migratesTwoStructuresBackToTheirBackedUpState() throws Exception {
    // Uses the restore test's launcher, with the same seed, licence and wait for the plug-in.
    Launcher launcher = StructureRestoreTest.start(home);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      ApplicationUser admin = launcher.host().find(UserManager.class).getUserByName("admin");
      // Runs as admin and returns the backup file, taken before the structures are changed.
      File backup = StructureAuth.sudo(admin, false, () -> {
        StructureRestoreTest.make(plugin, admin, "Design", new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10100)).nextLevel().nextRow(CoreIdentities.issue(10101)).build());
        StructureRestoreTest.make(plugin, admin, "Ops", new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10101)).nextRow(CoreIdentities.issue(10100)).build());
        // The backup is written into home/import because the request below names it only by file
        // name.
        Files.createDirectories(home.resolve("import"));
        File file = plugin.component(StructureBackupManager.class).backup().setFile(home.resolve("import").resolve("two").toFile()).setUseZip(true).backup().getFinalFile();
        // the second state: Design renamed with one more row, Ops deleted
        StructureManager structures = plugin.component(StructureManager.class);
        // Ids 1 and 2 assume the seed holds no structures and the two above were made in this
        // order.
        structures.getStructure(1L, null).setName("Changed").saveChanges();
        plugin.component(ForestService.class).getForestSource(ForestSpec.unsecuredStructure(1L))
          .apply(new ForestAction.Add(new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10101)).build(), 0, 0, 0));
        structures.deleteStructure(2L);
        return file;
      });

      String base = "http://localhost:" + launcher.port() + "/secure/admin/";
      HttpResponse<String> form = StructureSyncActionsTest.send(base + "StructureMigrate.jspa", null);
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(form.body());
      assertTrue(token.find(), form.body());
      String request = "atl_token=" + token.group(1) + "&execute=true&restoreFilename=" + backup.getName();

      String options = StructureSyncActionsTest.send(base + "StructureMigrate!apply.jspa", request).body();
      // Structure 1 (2 items) is offered to overwrite the existing structure 1. Structure 2 has no
      // match, so its overwrite id is 0, because it was deleted.
      assertTrue(options.contains("data-id=\"1\" data-items=\"2\" data-overwrite-id=\"1\""), options);
      assertTrue(options.contains("data-id=\"2\" data-items=\"2\" data-overwrite-id=\"0\""), options);

      // optionsPassed without any migrate-st-N flag chooses nothing and is refused, with the error
      // on the file field.
      HttpResponse<String> none = StructureSyncActionsTest.send(base + "StructureMigrate!apply.jspa", request + "&optionsPassed=true");
      assertTrue(none.body().contains("data-field=\"restoreFilename\""), none.body());

      // Structure 1 overwrites id 1. Structure 2 has no overwrite id and is made anew, so it is
      // found by name below, not by id.
      HttpResponse<String> started = StructureSyncActionsTest.send(base + "StructureMigrate!apply.jspa", request
        + "&optionsPassed=true&migrate-st-1=true&st-1-overwrite-id=1&st-1-overwrite=true&migrate-st-2=true&migrateHistories=true");
      String result = StructureRestoreTest.resultUrl(started);
      assertTrue(result != null, "the migration did not finish");
      // The result link is cut at the action name and put after base, whatever prefix it came
      // with.
      String page = StructureSyncActionsTest.send(base + result.substring(result.indexOf("StructureMigrate.jspa")), null).body();
      assertTrue(page.contains("id=\"migrated\"") && page.contains("data-invalid-structures=\"0\""), page);

      StructureAuth.sudo(admin, false, () -> {
        StructureManager structures = plugin.component(StructureManager.class);
        assertEquals("Design", structures.getStructure(1L, null).getName());
        // The backed-up state again: the name is restored and the added row is gone, with DES-1 at
        // depth 0 and DES-2 under it at depth 1.
        assertEquals(List.of("10100:0", "10101:1"), StructureRestoreTest.rows(plugin, 1));
        List<com.almworks.jira.structure.api.structure.Structure> ops = structures.getStructuresByName("Ops", null, true);
        assertEquals(1, ops.size());
        assertEquals(List.of("10101:0", "10100:0"), StructureRestoreTest.rows(plugin, ops.get(0).getId()));
        return null;
      });
    } finally {
      launcher.stop();
    }
  }
}
