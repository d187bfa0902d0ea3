package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import javolution.text.CharArray;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Reads backups of Structure 2.x (root "structure-backup", version 2.x), as the 2.x backup writes
 * them: forests of issues only, nested {@code <issue id>} elements with no row ids; a history entry
 * holds one change inline (operation, forest, source and destination places), with the author's
 * key in {@code username} and no previous version. The sections that 2.x has in common with 3.x
 * (properties, structures, synchronizers, favorites, views) are read as 3.x reads them.
 */
public class BackupXMLReader2x extends BackupXMLReader3x {
  public BackupXMLReader2x(File file, BackupXMLReaderCallback callback, @Nullable Logger logger, ItemResolver itemResolver) {
    super(file, callback, logger, itemResolver, null);
  }

  @Override
  public String toString() {
    return "[Backup XML Reader (2.x)]";
  }

  @Override
  protected void validateRootTag(XMLStreamReader reader) throws XMLStreamException {
    // A "structure" root is the older format and gets its own message; any other root that is not
    // "structure-backup" is a bad format.
    String root = reader.getLocalName().toString();
    if ("structure".equals(root))
      throw new XMLStreamException("structure backup format is too old");
    if (!"structure-backup".equals(root))
      throw new XMLStreamException("bad format at " + reader.getLocation());
    CharArray version = getMandatoryAttribute(reader, "version");
    // The version is matched by prefix, so "2.0" and "2.10" pass while "3.0" or "20" do not.
    if (!version.toString().startsWith("2."))
      throw new XMLStreamException("unsupported backup format version: " + version);
  }

  /** A 2.x row has no row id: its issue is read for every row. */
  @Override
  protected ItemForest readItemForest(XMLStreamReader reader, String sectionTag, long structureId, Set<String> projectKeys,
    ItemIdentitySet invalidItems) throws XMLStreamException
  {
    return readItemForest(reader, sectionTag, structureId, projectKeys, invalidItems, true);
  }

  @Override
  protected ItemHistoryEntry readHistoryEntry(final long structureId, final XMLStreamReader reader, final int prevVersion,
    final ItemIdentitySet invalidItems) throws XMLStreamException
  {
    final int version = getMandatoryIntAttribute(reader, "version");
    // The anonymous section reader can only hand its result out through a field or array, since
    // read() returns nothing.
    final ItemHistoryEntry[] entry = { null };
    new SectionReader("entry", reader) {
      private Long timestamp;
      private String userKey;
      private long synchronizer;
      private HistoryEntry.Operation operation;
      private ItemForest forest;
      private ItemForest pathFrom;
      private ItemForest afterFrom;
      private ItemForest pathTo;
      private ItemForest afterTo;
      private int moveDirection;

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("timestamp"))
          timestamp = readTimestamp(reader);
        else if (name.equals("username"))
          userKey = reader.getElementText().toString();
        else if (name.equals("synchronizer"))
          synchronizer = readLong(reader);
        else if (name.equals("operation"))
          operation = readOperation(reader);
        else if (name.equals("forest"))
          forest = readItemForest(reader, "forest", structureId, null, invalidItems);
        else if (name.equals("parentPath") || name.equals("precedingSibling")) {
          String tag = name.toString();
          // Any type other than "source" counts as the destination place.
          boolean from = getMandatoryAttribute(reader, "type").equals("source");
          ItemForest rows = readItemList(reader, tag, structureId, invalidItems);
          if (tag.equals("parentPath")) {
            if (from) pathFrom = rows; else pathTo = rows;
          } else {
            if (from) afterFrom = rows; else afterTo = rows;
          }
        } else if (name.equals("moveDirection"))
          moveDirection = Math.min(Math.max(-1, readInt(reader)), 1);
        else
          skipThisElement();
      }

      @Override
      protected void finish(XMLStreamReader reader) throws XMLStreamException {
        // The checks run after the whole entry is read, so the error is reported at the entry's
        // end.
        if (version < 1)
          throw new XMLStreamException("illegal version", reader.getLocation());
        if (timestamp == null)
          throw new XMLStreamException("no timestamp", reader.getLocation());
        if (forest == null)
          throw new XMLStreamException("no forest", reader.getLocation());
        // ADD, COPY and MOVE need a destination, so missing place elements become empty forests
        // here; for other operations they stay null.
        if (operation == HistoryEntry.Operation.ADD || operation == HistoryEntry.Operation.COPY || operation == HistoryEntry.Operation.MOVE) {
          if (pathTo == null) pathTo = ImmutableItemForest.EMPTY;
          if (afterTo == null) afterTo = ImmutableItemForest.EMPTY;
        }
        // MOVE and REMOVE need a source place, filled the same way; a MOVE gets both.
        if (operation == HistoryEntry.Operation.MOVE || operation == HistoryEntry.Operation.REMOVE) {
          if (pathFrom == null) pathFrom = ImmutableItemForest.EMPTY;
          if (afterFrom == null) afterFrom = ImmutableItemForest.EMPTY;
        }
        // The user key is null when the entry has no username element.
        ItemHistoryChange change = new ItemHistoryChange(operation, forest, pathFrom, afterFrom, pathTo, afterTo, moveDirection, null);
        entry[0] = new ItemHistoryEntry(structureId, version, prevVersion, timestamp, userKey, synchronizer,
          Collections.singletonList(change));
      }
    }.read();
    return entry[0];
  }
}
