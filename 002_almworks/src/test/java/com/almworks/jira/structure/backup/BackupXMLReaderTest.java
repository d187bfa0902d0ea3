package com.almworks.jira.structure.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.CoreIdentities;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules a restore rests on before it changes anything: a broken backup file is refused before the restore
 * begins; a 2.x backup is not taken by the current reader, and the 2.x reader gives its forests with their issues.
 */
class BackupXMLReaderTest {
  @TempDir
  Path dir;

  /**
   * JUnit makes a new instance for each test, so these lists start empty in every test.
   */
  private final List<String> calls = new ArrayList<>();
  private final List<BackupXMLReader.StructureData> structures = new ArrayList<>();

  /** The restore's side: records what the reader hands over, takes every structure, resolves every item to itself. */
  private final BackupXMLReaderCallback callback = (BackupXMLReaderCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
    new Class<?>[] {BackupXMLReaderCallback.class}, (proxy, method, args) -> {
      calls.add(method.getName());
      switch (method.getName()) {
      // True accepts the structure.
      case "processStructure": structures.add((BackupXMLReader.StructureData) args[0]); return true;
      // Each item resolves to itself, so the forest keeps the ids found in the file.
      case "resolveItem": return args[0];
      case "keepUnresolvedItems": return false;
      default: return null;
      }
    });

  private java.io.File file(String xml) throws IOException {
    // Every call writes the same path, so the last content wins.
    Path file = dir.resolve("backup.xml");
    Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
    return file.toFile();
  }

  /**
   * Structure 1 holds 10100 with 10101 nested under it, then 10102 at the top. Structure 2 holds
   * 10102 alone.
   */
  private static final String BACKUP_2X = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
    + "<structure-backup version=\"2.3\"><structures>"
    + "<structure id=\"1\"><name>Plan</name><forest version=\"4\">"
    + "<issue id=\"10100\"><key>DES-1</key><issue id=\"10101\"><key>DES-2</key></issue></issue><issue id=\"10102\"/>"
    + "</forest></structure>"
    + "<structure id=\"2\"><name>Ops</name><forest version=\"1\"><issue id=\"10102\"/></forest></structure>"
    + "</structures></structure-backup>";

  @Test
  void brokenFileRefusedBeforeTheRestoreBegins() throws Exception {
    // The file stops with elements left open, so the XML is not well formed.
    java.io.File broken = file("<structure-backup version=\"3.0\"><structures><structure id=\"1\"><name>Plan</name>");
    assertThrows(IOException.class, () -> new BackupXMLReader3x(broken, callback, null, null, null).read());
    // No callback at all, so the refusal comes before any structure is handed over.
    assertTrue(calls.isEmpty(), calls.toString());
  }

  @Test
  void backupOf2xReadByThe2xReaderOnly() throws Exception {
    java.io.File backup = file(BACKUP_2X);
    // The current reader rejects version 2.3 without passing on any structure.
    assertThrows(IOException.class, () -> new BackupXMLReader3x(backup, callback, null, null, null).read());
    assertTrue(structures.isEmpty());

    new BackupXMLReader2x(backup, callback, null, null).read();
    assertEquals(2, structures.size(), calls.toString());
    BackupXMLReader.StructureData plan = structures.get(0);
    assertEquals("Plan", plan.structureBean.getName());
    // Taken from the forest's version attribute.
    assertEquals(4, plan.version);
    LongList rows = plan.forest.getForest().getRows();
    assertEquals(3, rows.size());
    // 10100 at the top, 10101 one level under it, 10102 back at the top.
    assertEquals("(0, 1, 0)", plan.forest.getForest().getDepths().toString());
    assertEquals(CoreIdentities.issue(10101), plan.forest.getRow(rows.get(1)).getItemId());
    assertEquals("Ops", structures.get(1).structureBean.getName());
  }

  @Test
  void notesReadOnlyWhenAsked() throws Exception {
    // The notes element is present but empty.
    java.io.File backup = file("<?xml version=\"1.0\" encoding=\"UTF-8\"?><structure-backup version=\"3.0\"><notes></notes></structure-backup>");
    new BackupXMLReader3x(backup, callback, null, null, null).read();
    // By default the notes are skipped even though the element is there.
    assertFalse(calls.contains("processNotes"), calls.toString());

    // A fresh reader, so the flag is the only difference from the first read.
    BackupXMLReader3x reader = new BackupXMLReader3x(backup, callback, null, null, null);
    reader.setReadNotes(true);
    reader.read();
    assertTrue(calls.contains("processNotes"), calls.toString());
  }
}
