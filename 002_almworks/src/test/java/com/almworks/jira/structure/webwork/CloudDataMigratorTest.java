package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.jcma.MigrationConfiguration;
import com.almworks.jira.structure.jcma.MigrationConfigurationManager;
import com.almworks.jira.structure.jcma.MigrationStatus;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The migration assistant's run takes a backup of the structures with its meta.json; a configuration whose structures are gone sends nothing. */
class CloudDataMigratorTest {
  @TempDir
  Path home;

  @Test
  void theMigrationSendsABackupOfTheStructures() throws Exception {
    Launcher launcher = StructureRestoreTest.start(home);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      ApplicationUser admin = launcher.host().find(UserManager.class).getUserByName("admin");
      // Both structures are made as admin and owned by admin, so the backup below includes them.
      StructureAuth.sudo(admin, false, () -> {
        plugin.component(StructureManager.class).createStructure().setName("Design").setOwner(admin).saveChanges();
        plugin.component(StructureManager.class).createStructure().setName("Ops").setOwner(admin).saveChanges();
        return null;
      });
      String base = "http://localhost:" + launcher.port() + "/rest/migration/1.0/transfer/";

      // Starting transfer t-1 lists the apps with data to move, and the structure plug-in must be
      // among them.
      HttpResponse<byte[]> apps = send(base + "t-1", "name=To+the+cloud&cloudUrl=https%3A%2F%2Fcloud.example");
      assertTrue(new String(apps.body(), StandardCharsets.UTF_8).contains("\"com.almworks.jira.structure\""));
      Map<String, String> entries = unzip(send(base + "t-1/data/structure_backup", null).body());
      // Two entries: the backup and meta.json.
      assertEquals(2, entries.size(), entries.keySet().toString());
      // The backup is taken as the first zip entry, so it must be written before meta.json.
      String backup = entries.values().iterator().next();
      assertTrue(backup.contains("Design") && backup.contains("Ops"), backup);
      // No configuration was picked for this run, so selectedConfig is null.
      assertTrue(entries.get("meta.json").contains("\"selectedConfig\":null"), entries.get("meta.json"));

      // a ready configuration whose one structure does not exist: skipped, nothing sent, the configuration stays ready
      MigrationConfigurationManager configurations = plugin.component(MigrationConfigurationManager.class);
      // A READY configuration whose only structure, 99, does not exist.
      int id = configurations.createConfiguration(new MigrationConfiguration(null, "Gone", MigrationStatus.READY,
        LongArray.create(99), Collections.emptySet(), null, 1L, "admin"));
      send(base + "t-2", "name=Gone&cloudUrl=https%3A%2F%2Fcloud.example");
      // Nothing is sent for t-2, so its data is not found.
      assertEquals(404, send(base + "t-2/data/structure_backup", null).statusCode());
      assertEquals(MigrationStatus.READY, configurations.getConfiguration(id).getStatus());
    } finally {
      launcher.stop();
    }
  }

  /**
   * Reads bytes, because the data endpoint answers with a zip.
   */
  private static HttpResponse<byte[]> send(String url, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private static Map<String, String> unzip(byte[] data) throws Exception {
    Map<String, String> entries = new LinkedHashMap<>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
      // readAllBytes reads only the current entry. The LinkedHashMap keeps zip order, and a
      // repeated name keeps the last entry's content.
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return entries;
  }
}
