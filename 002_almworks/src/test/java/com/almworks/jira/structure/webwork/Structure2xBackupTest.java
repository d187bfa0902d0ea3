package com.almworks.jira.structure.webwork;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.services.jdbc.model2.Model2Structure;
import com.almworks.jira.structure.structure.StructureBean;
import com.almworks.jira.structure.structure2x.BackendUtil;
import com.almworks.jira.structure.structure2x.HierarchyStreamingUtils;
import com.almworks.jira.structure.structure2x.Structure2xArrayForest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The 2.x import: a Structure 2.x database (Derby in the home's structure/db) backed up over HTTP into the import
 * folder, then restored; without a 2.x database the backup is refused.
 */
class Structure2xBackupTest {
  @TempDir
  Path home;

  @Test
  void backsUpA2xDatabaseForImport() throws Exception {
    // Derby writes its log into the temporary home rather than the working folder.
    System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
    Launcher launcher = StructureRestoreTest.start(home);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      String base = "http://localhost:" + launcher.port() + "/secure/admin/";
      // The backup writes its zip into this folder, so the folder has to exist before the post.
      Files.createDirectories(home.resolve("import"));
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"")
        .matcher(StructureSyncActionsTest.send(base + "Structure2xBackup.jspa", null).body());
      assertTrue(token.find());
      // The backup is named "old", and the run produces "old.zip" in the import folder.
      String backup = "atl_token=" + token.group(1) + "&execute=true&backupFilename=old";

      // This first post has no confirm and comes before any 2.x database exists. The page has to
      // mark the backup field and report no database present.
      String none = page(base, StructureSyncActionsTest.send(base + "Structure2xBackup!apply.jspa", backup));
      assertTrue(none.contains("data-field=\"backupFilename\"") && none.contains("data-present=\"false\""), none);

      // The database goes where the backup looks for it, home/structure/db, and only after the
      // refusal was checked.
      make2xDatabase(home.resolve("structure").resolve("db"));
      // confirm=true is added for the actual backup.
      String done = page(base, StructureSyncActionsTest.send(base + "Structure2xBackup!apply.jspa", backup + "&confirm=true"));
      assertTrue(done.contains("id=\"import-file\" data-file=\"old.zip\""), done);

      // The zip the backup just wrote is restored with the same token.
      HttpResponse<String> restore = StructureSyncActionsTest.send(base + "StructureRestore!apply.jspa",
        "atl_token=" + token.group(1) + "&execute=true&restoreFilename=old.zip");
      assertTrue(StructureRestoreTest.resultUrl(restore) != null, "the import did not finish");
      ApplicationUser admin = launcher.host().find(UserManager.class).getUserByName("admin");
      StructureAuth.sudo(admin, false, () -> {
        StructureManager structures = plugin.component(StructureManager.class);
        // The structures keep the ids 1 and 2 they had in the 2.x table.
        assertEquals("Plan", structures.getStructure(1L, null).getName());
        assertEquals("Ops", structures.getStructure(2L, null).getName());
        return null;
      });
    } finally {
      launcher.stop();
    }
  }

  /** The page that the finished backup job's result link (on its process page) leads to. */
  private static String page(String base, HttpResponse<String> started) throws Exception {
    // The result link is followed from the admin base, so only its part from
    // Structure2xBackup.jspa on is kept.
    String url = StructureRestoreTest.resultUrl(started);
    assertTrue(url != null, "the backup did not finish");
    return StructureSyncActionsTest.send(base + url.substring(url.indexOf("Structure2xBackup.jspa")), null).body();
  }

  /**
   * The 2.x schema's tables that the backup reads, with structures "Plan" (10100, 10101 under it; stored as the
   * serialized model) and "Ops" (stored as XML).
   */
  private static void make2xDatabase(Path folder) throws Exception {
    // With create=true, Derby makes the database in the given folder if none is there.
    try (Connection db = DriverManager.getConnection("jdbc:derby:" + folder + ";create=true");
         Statement ddl = db.createStatement())
    {
      // Every table the backup reads is created, even those left empty, so that reading them
      // succeeds.
      for (String sql : new String[] {
        "CREATE TABLE structures (id INT, data BLOB, fversion INT, forest BLOB, deleted INT)",
        "CREATE TABLE props (pkey VARCHAR(255), pvalue VARCHAR(4000))",
        "CREATE TABLE lprops (pkey VARCHAR(255), pvalue VARCHAR(4000))",
        "CREATE TABLE syncs (id INT, structureId INT, moduleKey VARCHAR(255), autosyncEnabled INT, username VARCHAR(255), params BLOB)",
        "CREATE TABLE history_v2 (structure INT, fversion INT, username VARCHAR(255), synchronizer BIGINT, timestamp BIGINT,"
          + " action SMALLINT, forest BLOB, pathFrom BLOB, afterFrom BIGINT, pathTo BLOB, afterTo BIGINT, moveDirection SMALLINT)",
        "CREATE INDEX history_v2_i_sv_a ON history_v2 (structure, fversion)",
        "CREATE INDEX history_v2_i_sv_d ON history_v2 (structure, fversion DESC)",
        "CREATE TABLE favorites (username VARCHAR(255), structure INT)",
        "CREATE TABLE views (id INT, data VARCHAR(4000))",
        "CREATE TABLE structureViews_v2 (structureId INT, associatedViews VARCHAR(4000))",
        "CREATE TABLE perspectives (id INT, structure INT, spec VARCHAR(4000))"})
      {
        ddl.execute(sql);
      }
      // Every row is stored with deleted set to 0.
      try (PreparedStatement insert = db.prepareStatement("INSERT INTO structures VALUES (?, ?, ?, ?, 0)")) {
        // Parallel arrays give the issue ids and their depths: 10100 at depth 0, then 10101 at
        // depth 1 under it.
        addStructure(insert, 1, "Plan", new Structure2xArrayForest(LongArray.create(10100, 10101), IntArray.create(0, 1)));
        addStructure(insert, 2, "Ops", new Structure2xArrayForest(LongArray.create(10101), IntArray.create(0)));
      }
    }
  }

  private static void addStructure(PreparedStatement insert, long id, String name, Structure2xArrayForest forest) throws Exception {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // Structure 1 is written with Java serialization and the other through BackendUtil, so that
    // both stored forms are read by the backup.
    if (id == 1) {
      Model2Structure structure = new Model2Structure();
      structure.setId(id);
      structure.setName(name);
      try (ObjectOutputStream out = new ObjectOutputStream(data)) {
        out.writeObject(structure);
      }
    } else {
      StructureBean structure = new StructureBean();
      structure.setId(id);
      structure.setName(name);
      data.write(BackendUtil.objectToBytes(structure));
    }
    insert.setLong(1, id);
    insert.setBytes(2, data.toByteArray());
    insert.setInt(3, 3);
    insert.setBytes(4, HierarchyStreamingUtils.forestToBytes(forest));
    insert.executeUpdate();
  }
}
