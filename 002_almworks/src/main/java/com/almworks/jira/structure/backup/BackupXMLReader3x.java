/*
 * Reads a structure backup XML stream in the 3.x layout, one section at a time, and hands the
 * beans it builds to the callback. The sections covered are item forests, history, manual
 * adjustments, permissions, configuration, perspectives, properties, extensions, notes, fields and
 * generic item history. Each section is parsed by an anonymous SectionReader whose element,
 * endElement and finish hooks fill local holders while the shared stream moves forward. Item
 * identities met while reading forests are resolved through the callback once per reader instance
 * and cached in myResolvedIssues and myResolvedItems. Later sections (item properties, extensions,
 * generic item history) look items up only in those caches. Items that fail to resolve are added
 * to the caller's invalidItems set.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.row.ShallowRow;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.util.JsonUtil;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.ItemPath;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.forest.gfs.manual.RowIdentity;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.itemproperty.note.Note;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perspective.PerspectiveBean;
import com.almworks.jira.structure.row.IdPartitioning;
import com.atlassian.jira.util.JiraKeyUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javolution.text.CharArray;
import javolution.xml.stream.XMLStreamConstants;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import static com.almworks.jira.structure.api.item.ItemIdentity.ITEM_ZERO;

/**
 * Reader for the 3.x backup format. One instance keeps its resolution caches for the whole file,
 * so identities resolved in one section are reused by later sections.
 */
public class BackupXMLReader3x extends BackupXMLReader {
  /**
   * Matched exactly against the root element's version attribute as a string: "3.3" is accepted,
   * while "3.30" or "3" are rejected.
   */
  private final Set<String> SUPPORTED_VERSIONS = ImmutableSet.of("3.0", "3.3", "5.0");

  /**
   * Per-depth state for the item elements that are currently open. Index d holds the innermost
   * open item at depth d, and a new item at depth d overwrites the old entry. The values are read
   * back when that item's end tag arrives.
   */
  private final List<Long> myRowIdStack = new ArrayList<>();
  /**
   * Semantics value of the open item at each depth, read back when the row is built at the item's
   * end tag.
   */
  private final List<Long> mySemanticsStack = new ArrayList<>();
  /**
   * Item identity read from the start tag of the open item at each depth, resolved only when the
   * item closes.
   */
  private final List<ItemIdentity> myItemIdStack = new ArrayList<>();
  /**
   * Text of the plain child elements (such as key or name) of the open item at each depth, keyed
   * by tag name. It is passed to the callback when resolving.
   */
  private final List<Map<String, String>> myItemDataStack = new ArrayList<>();

  /**
   * Maps a backed-up issue id to the resolved issue id, with 0 meaning the issue could not be
   * resolved. lget() returns the value found by the immediately preceding containsKey, so no other
   * call may touch the map between the two.
   */
  private final LongLongHppcOpenHashMap myResolvedIssues = new LongLongHppcOpenHashMap();
  /**
   * Cache of resolved non-issue identities. ITEM_ZERO stored as a value marks an identity that
   * failed to resolve. An unmodifiable view of this map is given to extensions, and generic item
   * history looks items up here.
   */
  private final Map<ItemIdentity, ItemIdentity> myResolvedItems = new HashMap<>();
  /**
   * JSON mapper that tolerates unknown properties. It is used to parse the RestAttributeSpec
   * entries of the attribute settings section.
   */
  private final ObjectMapper myObjectMapper = StructureUtil.withUnknownPropertiesMapper();
  /**
   * Supplies the backup providers, keyed by app key, that restore extension sections.
   */
  private final ExtensionService myExtensionService;

  public BackupXMLReader3x(File file, BackupXMLReaderCallback callback, @Nullable Logger logger, ItemResolver itemResolver, ExtensionService extensionService) {
    super(file, callback, logger, itemResolver);
    myExtensionService = extensionService;
  }

  @Override
  public String toString() {
    return "[Backup XML Reader (3.x)]";
  }

  /**
   * Plain forest read: rows with temporary ids get no item identity (ITEM_ZERO).
   */
  @Override
  protected ItemForest readItemForest(final XMLStreamReader reader, String sectionTag, final long structureId, final Set<String> projectKeys, final ItemIdentitySet invalidItems) throws XMLStreamException {
    return readItemForest(reader, sectionTag, structureId, projectKeys, invalidItems, false);
  }

  /**
   * Rows are appended to rowIds and depths at their start tags, so they come out in document
   * (pre-)order with each parent before its children. The row objects are built at the end tags,
   * once the child data elements are known. Example: issue 1 containing issue 2, followed by issue
   * 3, gives rowIds [r1, r2, r3] and depths [0, 1, 0].
   */
  protected ItemForest readItemForest(final XMLStreamReader reader, String sectionTag, final long structureId,
                                      final Set<String> projectKeys, final ItemIdentitySet invalidItems, final boolean forceReadId) throws XMLStreamException
  {
    // Leftover entries from an earlier forest read on this instance are dropped. Entries at the
    // depths used are overwritten anyway.
    myRowIdStack.clear();
    myItemIdStack.clear();
    myItemDataStack.clear();

    final LongArray rowIds = new LongArray();
    final IntArray depths = new IntArray();
    // Row id to row, filled at end tags. Paired with rowIds/depths to form the returned
    // ImmutableItemForest.
    final Map<Long, StructureRow> rowMap = new HashMap<>();

    new SectionReader(sectionTag, reader) {
      // Number of item elements currently open. It is the depth of the next item start tag and one
      // more than the index of the enclosing item.
      int treeLevel = 0;
      int rowCount = 0;

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (BackupUtil.isItemTagName(name)) {
          rowCount++;
          // Progress is reported once every 10000 rows, e.g. at rows 10000 and 20000, to limit
          // reporting cost on large structures.
          if (rowCount % 10000 == 0)
            progress("processing structure " + structureId, true, reader, null);
          // Reads the rowId, semantics and item identity attributes now, because they are only
          // available while the reader sits on the start tag.
          StructureRow structureRow = readStructureRow(reader, name.toString(), forceReadId);
          putStack(myRowIdStack, treeLevel, structureRow.getRowId());
          putStack(mySemanticsStack, treeLevel, structureRow.getSemantics());
          putStack(myItemIdStack, treeLevel, structureRow.getItemId());
          putStack(myItemDataStack, treeLevel, new HashMap<String, String>());
          // Recorded at open time, which is what puts parents before children in the forest
          // arrays.
          rowIds.add(structureRow.getRowId());
          depths.add(treeLevel);
          treeLevel++;
        } else {
          // Any non-item child is data of the enclosing item, one level above the current count,
          // stored as tag name to text. For example, a key element with text ABC-1 under an issue
          // gives "key" -> "ABC-1".
          getStack(myItemDataStack, treeLevel - 1).put(name.toString(), reader.getElementText().toString());
        }
      }

      @Override
      protected void endElement(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (BackupUtil.isItemTagName(name)) {
          assert treeLevel > 0;
          // Decremented first, so that treeLevel now indexes the slot of the item being closed.
          treeLevel--;
          Long rowId = getStack(myRowIdStack, treeLevel);
          assert rowId != null;

          // a row with this ID was already read; duplicated rows are skipped
          if (rowMap.containsKey(rowId))
            return;

          Long semantics = getStack(mySemanticsStack, treeLevel);
          assert semantics != null;
          ItemIdentity itemId = getStack(myItemIdStack, treeLevel);
          assert itemId != null;
          Map<String, String> itemData = getStack(myItemDataStack, treeLevel);
          assert itemData != null;

          // projectKeys is null for history and row identity reads, so only forests that pass a
          // set collect keys. For issue elements the project part of the key text is added, e.g.
          // "ABC-12" adds "ABC".
          if (projectKeys != null && name.equals("issue")) {
            String issueKey = itemData.get("key");
            if (issueKey != null) {
              String projectKey = JiraKeyUtils.getFastProjectKeyFromIssueKey(issueKey);
              if (projectKey != null)
                projectKeys.add(projectKey);
            }
          }

          // A generic item element that carries a name child is flagged for the callback through
          // the data map.
          if (name.equals("item") && itemData.containsKey("name"))
            itemData.put("isGenericItem", "true");

          // The structure id reaches the callback's resolveItem only through this data entry.
          itemData.put("structureId", String.valueOf(structureId));

          ItemIdentity resolved = resolveItem(itemId, itemData);
          // A failed resolution is recorded as invalid. The row then keeps the original identity
          // when the callback asks to keep unresolved items, and otherwise points to MISSING_ITEM.
          if (resolved == null) {
            invalidItems.add(itemId);
            resolved = !myCallback.keepUnresolvedItems() ? CoreIdentities.MISSING_ITEM : itemId;
          }
          rowMap.put(rowId, SimpleRow.create(rowId, resolved, semantics, myItemResolver));
        }
      }

      @Override
      protected void finish(XMLStreamReader reader) throws XMLStreamException {
        // A non-zero depth at section end means some item start tags had no matching end tag. This
        // is logged, and the rows read so far are still returned.
        if (treeLevel != 0)
          logWarn(this + ": backup file is not consistent (remaining depth " + treeLevel + ")");
      }
    }.read();

    return ImmutableItemForest.of(new ArrayForest(rowIds, depths, true), rowMap);
  }


  /**
   * Builds a row without resolving its item. A rowId of zero or below is replaced by the next
   * value from the decreasing myTempRowId counter. Rows whose id counts as temporary skip reading
   * the item identity unless forceReadId is set, and then carry ITEM_ZERO.
   */
  private StructureRow readStructureRow(XMLStreamReader reader, String name, boolean forceReadId) throws XMLStreamException {
    long rowId = getLongAttribute(reader, "rowId");
    if (rowId <= 0)
      rowId = myTempRowId--;
    long semantics = getLongAttribute(reader, "semantics");
    ItemIdentity itemId = forceReadId || !IdPartitioning.isTemporaryId(rowId) ? readItemId(name, reader) : null;
    return new ShallowRow(rowId, itemId == null ? ITEM_ZERO : itemId, semantics);
  }


  /**
   * @return ITEM_ZERO if itemId is zero, or null if itemId is not specified
   */
  private ItemIdentity readItemId(String elementName, XMLStreamReader reader) throws XMLStreamException {
    // Generic "item" elements carry a full identity string in itemId. Every other item tag is
    // mapped to an item type plus a mandatory numeric id attribute.
    if (elementName.equals("item")) {
      CharArray itemId = getAttribute(reader, "itemId");
      if (itemId == null)
        return null;
      try {
        return ItemIdentity.parse(itemId.toString());
      } catch (ParseException e) {
        // Wrapped so that the parse failure is reported with the stream location and stops the
        // section.
        throw new XMLStreamException("bad itemId", reader.getLocation(), e);
      }
    } else {
      String itemType = BackupUtil.getTypeForTagName(elementName);
      long longId = getMandatoryLongAttribute(reader, "id");
      return ItemIdentity.longId(itemType, longId);
    }
  }


  @Nullable
  private ItemIdentity resolveItem(ItemIdentity itemId, Map<String, String> itemData) {
    if (CoreIdentities.isIssue(itemId)) {
      long issueId = itemId.getLongId();
      if (myResolvedIssues.containsKey(issueId)) {
        // Cached issue: a stored 0 means an earlier resolution failed, so null is returned.
        issueId = myResolvedIssues.lget();
        return issueId != 0 ? CoreIdentities.issue(issueId) : null;
      } else {
        ItemIdentity resolved = myCallback.resolveItem(itemId, itemData);
        // A result that is not an issue is cached as 0, so later lookups of the same issue id
        // return null.
        if (CoreIdentities.isIssue(resolved))
          myResolvedIssues.put(issueId, resolved.getLongId());
        else {
          addInvalidItemMessage(itemId, itemData);
          myResolvedIssues.put(issueId, 0L);
        }
        return resolved;
      }
    } else if (ITEM_ZERO.equals(itemId)) {
      return ITEM_ZERO;
    } else {
      ItemIdentity resolved = myResolvedItems.get(itemId);
      if (resolved == null) {
        resolved = myCallback.resolveItem(itemId, itemData);
        if (resolved == null) {
          addInvalidItemMessage(itemId, itemData);
          // ITEM_ZERO is stored as a failure marker, so the failed identity is not sent to the
          // callback again.
          resolved = ITEM_ZERO;
        }
        myResolvedItems.put(itemId, resolved);
      }
      // Reference comparison works because the marker stored above is the ITEM_ZERO constant
      // itself.
      return resolved == ITEM_ZERO ? null : resolved;
    }
  }


  @Override
  protected ItemHistoryEntry readHistoryEntry(final long structureId, final XMLStreamReader reader, int pluginVersion, final ItemIdentitySet invalidItems) throws XMLStreamException {
    final int version = getMandatoryIntAttribute(reader, "version");
    final int prevVersion = getMandatoryIntAttribute(reader, "prevVersion");
    // One-element holder, because the anonymous reader cannot assign a local variable of the
    // enclosing method.
    final ItemHistoryEntry[] entry = { null };
    new SectionReader("entry", reader) {
      private Long timestamp;
      private String userKey;
      private long synchronizer;
      // Changes are kept in document order.
      private List<ItemHistoryChange> changes = new ArrayList<>();

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("timestamp"))
          timestamp = readTimestamp(reader);
        else if (name.equals("userkey"))
          userKey = reader.getElementText().toString();
        else if (name.equals("synchronizer"))
          synchronizer = readLong(reader);
        else if (name.equals("change"))
          changes.add(readChange(reader, structureId, invalidItems));
        else
          skipThisElement();
      }

      @Override
      protected void finish(XMLStreamReader reader) throws XMLStreamException {
        if (version < 1)
          throw new XMLStreamException("illegal version", reader.getLocation());
        if (timestamp == null)
          throw new XMLStreamException("no timestamp", reader.getLocation());
        entry[0] = new ItemHistoryEntry(structureId, version, prevVersion, timestamp, userKey, synchronizer, changes);
      }
    }.read();
    return entry[0];
  }


  /**
   * Reads one history change. Each parentPath and precedingSibling list is sorted into its source
   * or destination slot by its type attribute. finish() fills defaults for whichever sides the
   * operation uses.
   */
  private BackupXMLReader.ItemHistoryChange readChange(final XMLStreamReader reader, final long structureId, final ItemIdentitySet invalidItems) throws XMLStreamException {
    final ItemHistoryChange[] change = { null };
    new SectionReader("change", reader) {
      private HistoryEntry.Operation operation;
      private ItemForest forest;
      private ItemForest pathFrom;
      private ItemForest afterFrom;
      private ItemForest pathTo;
      private ItemForest afterTo;
      private int moveDirection;
      private ItemForest originalRows;

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("operation"))
          operation = readOperation(reader);
        else if (name.equals("forest"))
          forest = readItemForest(reader, "forest", structureId, null, invalidItems);
        else if (name.equals("parentPath")) {
          // Must be read before readItemList consumes the element and its attributes become
          // unavailable.
          boolean from = isItemListFrom(reader);
          ItemForest rows = readItemList(reader, "parentPath", structureId, invalidItems);
          if (from)
            pathFrom = rows;
          else
            pathTo = rows;
        } else if (name.equals("precedingSibling")) {
          boolean from = isItemListFrom(reader);
          ItemForest rows = readItemList(reader, "precedingSibling", structureId, invalidItems);
          if (from)
            afterFrom = rows;
          else
            afterTo = rows;
        } else if (name.equals("moveDirection")) {
          // Clamped to the range -1..1: 5 becomes 1, -3 becomes -1, and 0 stays 0.
          moveDirection = Math.min(Math.max(-1, readInt(reader)), 1);
        } else if (name.equals("originalRows")) {
          originalRows = readItemList(reader, "originalRows", structureId, invalidItems);
        } else
          skipThisElement();
      }

      private boolean isItemListFrom(XMLStreamReader reader) throws XMLStreamException {
        CharArray type = getMandatoryAttribute(reader, "type");
        if (type.equals("source")) {
          return true;
        } else if (type.equals("destination")) {
          return false;
        } else {
          // Any type other than source or destination aborts the whole change with the stream
          // location.
          throw new XMLStreamException("unknown item list type", reader.getLocation());
        }
      }

      @Override
      protected void finish(XMLStreamReader reader) throws XMLStreamException {
        // A change without a forest is rejected. The operation itself may be missing, and is then
        // left null.
        if (forest == null)
          throw new XMLStreamException("no forest", reader.getLocation());
        // ADD, COPY and MOVE use a destination, so a missing path or preceding sibling there
        // becomes the empty forest. Other operations leave the destination fields null.
        if (operation == HistoryEntry.Operation.ADD || operation == HistoryEntry.Operation.COPY || operation == HistoryEntry.Operation.MOVE) {
          if (pathTo == null)
            pathTo = ImmutableItemForest.EMPTY;
          if (afterTo == null)
            afterTo = ImmutableItemForest.EMPTY;
        }
        // MOVE and REMOVE use a source. MOVE goes through both blocks and therefore gets defaults
        // on both sides.
        if (operation == HistoryEntry.Operation.MOVE || operation == HistoryEntry.Operation.REMOVE) {
          if (pathFrom == null)
            pathFrom = ImmutableItemForest.EMPTY;
          if (afterFrom == null)
            afterFrom = ImmutableItemForest.EMPTY;
        }
        change[0] = new ItemHistoryChange(operation, forest, pathFrom, afterFrom, pathTo, afterTo, moveDirection, originalRows);
      }
    }.read();
    return change[0];
  }

  @Override
  protected void readPerspectives(final XMLStreamReader reader) throws XMLStreamException {
    progress("processing perspectives", true, reader, "perspectives");
    final List<PerspectiveBean> perspectives = new ArrayList<>();
    new SectionReader("perspectives", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("perspective")) {
          long id = getMandatoryLongAttribute(reader, "id");
          String spec = reader.getElementText().toString();
          PerspectiveBean perspective = new PerspectiveBean(id, spec);
          if (perspective.isValid())
            perspectives.add(perspective);

        } else
          skipThisElement();
      }
    }.read();
    myCallback.processPerspectives(perspectives);
  }


  @Override
  protected void validateRootTag(XMLStreamReader reader) throws XMLStreamException {
    String root = reader.getLocalName().toString();

    if ("structure".equals(root))
      throw new XMLStreamException("structure backup format is too old");

    if (!"structure-backup".equals(root))
      throw new XMLStreamException("bad format at " + reader.getLocation());

    CharArray version = getMandatoryAttribute(reader, "version");

    if (!SUPPORTED_VERSIONS.contains(version.toString()))
      throw new XMLStreamException("unsupported backup format version: " + version);
  }

  @Override
  protected void readStructureItemProperties(XMLStreamReader reader) throws XMLStreamException {
    progress("processing item properties", true, reader, "item-properties");

    final List<StructureItemPropertyBean> itemProperties = Lists.newArrayList();

    new SectionReader("structureItemProperties", reader) {
      private long myCurrentStructureId = -1;
      private String myCurrentPropertyName = null;

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("structure")) {
          try {
            // If the id cannot be read, the previous value is kept. After a closed structure
            // element that value is -1, so the properties inside are skipped.
            myCurrentStructureId = getMandatoryLongAttribute(reader, "id");
          } catch (XMLStreamException e) {
            // to keep previous structure id
          }
        } else if (name.equals("property") && haveReadStructureId() && !isStructureSkipped(myCurrentStructureId)) {
          CharArray propertyName = getAttribute(reader, "name");
          if (propertyName != null)
            myCurrentPropertyName = propertyName.toString();
        } else if (BackupUtil.isItemTagName(name) && haveReadStructureId() && myCurrentPropertyName != null && !isStructureSkipped(myCurrentStructureId)) {
          try {
            ItemIdentity itemIdentity = parseItemId(name, reader);
            CharArray propertyValue = reader.getElementText();

            // Empty values and unparseable identities are dropped without a message.
            if (StringUtils.isNotEmpty(propertyValue) && itemIdentity != null) {
              ItemIdentity resolvedItemId = getResolvedItemId(itemIdentity);
              if (resolvedItemId != null) {
                itemProperties.add(new StructureItemPropertyBean(myCurrentStructureId, resolvedItemId, myCurrentPropertyName, propertyValue.toString()));
              } else {
                myLogger.info("Found item property for unresolved item: {}", itemIdentity.toString());
              }
            }
          } catch (XMLStreamException e) {
            myLogger.warn("Failed to read item property {} for structure {}: {}", myCurrentPropertyName, myCurrentStructureId, e.getMessage());
          }
        } else {
          skipThisElement();
        }
      }

      @Nullable
      private ItemIdentity parseItemId(@NotNull CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("item")) {
          CharArray itemId = getMandatoryAttribute(reader, "itemId");
          try {
            return ItemIdentity.parse(itemId.toString());
          } catch (ParseException e) {
            myLogger.warn("Found invalid item id while reading backup: {}", itemId);
            return null;
          }
        } else {
          try {
            String itemType = BackupUtil.getTypeForTagName(name);
            assert itemType != null;
            int typeId = getMandatoryIntAttribute(reader, "id");
            return ItemIdentity.longId(itemType, typeId);
          } catch (NumberFormatException e) {
            myLogger.warn("Failed to read itemId: {}", e.getMessage());
            return null;
          }
        }
      }

      @Nullable
      private ItemIdentity getResolvedItemId(@NotNull ItemIdentity readItemId) {
        // Issues are found only when a non-zero resolution is cached. Issues are not stored in
        // myResolvedItems, so a failed issue falls through to null.
        if (CoreIdentities.isIssue(readItemId) && myResolvedIssues.containsKey(readItemId.getLongId()) && myResolvedIssues.lget() != 0) {
          return CoreIdentities.issue(myResolvedIssues.lget());
        }
        if (myResolvedItems.containsKey(readItemId)) {
          ItemIdentity itemId = myResolvedItems.get(readItemId);
          // ITEM_ZERO marks an identity that failed to resolve, so it gives null like an uncached
          // one.
          if (itemId != ITEM_ZERO) {
            return itemId;
          }
        }
        return null;
      }

      private boolean haveReadStructureId() {
        // Any id of zero or below, including the -1 reset value, counts as not read.
        return myCurrentStructureId > 0;
      }

      @Override
      protected void endElement(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        // Closing tags reset the state, so properties of one structure cannot leak into the next.
        if (name.equals("structure")) {
          myCurrentStructureId = -1;
        } else if (name.equals("property")) {
          myCurrentPropertyName = null;
        }
      }
    }.read();

    myCallback.processStructureItemProperties(itemProperties);
  }

  @Override
  protected ManualAdjustments readManualAdjustments(XMLStreamReader reader, final long structureId, final Set<String> projectKeys, final ItemIdentitySet invalidItems) throws XMLStreamException {
    progress(null, true, reader, null);
    final List<Adjustment> adjustments = new ArrayList<>();
    new SectionReader("manualAdjustments", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("adjustment")) {
          final BackupAdjustment ba = new BackupAdjustment();
          // The type is read before the nested reader moves past the start tag.
          ba.type = getAttribute(reader, "type").toString();
          new SectionReader(name.toString(), reader) {
            @Override
            protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
              if (name.equals("added")) {
                // forceReadId makes added rows with temporary ids keep their item identity, which
                // the adjustment needs in order to place them.
                ba.added = readItemForest(reader, "added", structureId, projectKeys, invalidItems, true);
              } else if (name.equals("moved")) {
                // Row identities pass null project keys, so only added rows contribute project
                // keys.
                ba.moved = readRowIdentity(reader, "moved", structureId, null, invalidItems);
              } else if (name.equals("under")) {
                ba.under = readRowIdentity(reader, "under", structureId, null, invalidItems);
              } else if (name.equals("after")) {
                ba.after = readRowIdentity(reader, "after", structureId, null, invalidItems);
              } else if (name.equals("before")) {
                ba.before = readRowIdentity(reader, "before", structureId, null, invalidItems);
              } else
                skipThisElement();
            }
          }.read();
          Adjustment adjustment = ba.toAdjustment();
          if (adjustment != null) {
            adjustments.add(adjustment);
          }
        } else
          skipThisElement();
      }
    }.read();
    return adjustments.isEmpty() ? null : new ManualAdjustments(adjustments);
  }

  /**
   * Reads a zero, missing, rowId or itemPath child. A later child replaces an earlier result. A
   * rowId child counts only if its forest has exactly one row; otherwise the earlier result, or
   * null, stays.
   */
  private RowIdentity readRowIdentity(XMLStreamReader reader, String name, final long structureId, final Set<String> projectKeys, final ItemIdentitySet invalidItems) throws XMLStreamException {
    final RowIdentity[] result = { null };
    new SectionReader(name, reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("zero"))
          result[0] = RowIdentity.ZERO;
        else if (name.equals("missing"))
          result[0] = RowIdentity.MISSING;
        else if (name.equals("rowId")) {
          ItemForest itemForest = readItemForest(reader, name.toString(), structureId, projectKeys, invalidItems, true);
          if (itemForest.getForest().size() == 1)
            result[0] = new RowIdentity.Simple(itemForest.getForest().getRow(0));
        } else if (name.equals("itemPath"))
          result[0] = readItemPath(reader, structureId, projectKeys, invalidItems);
        else
          skipThisElement();
      }
    }.read();
    return result[0];
  }

  /**
   * Builds a path of row specs in document order. Row id elements contribute a row id, and item id
   * elements contribute the single row's item identity and semantics plus the persistent flag.
   * Elements whose forest does not hold exactly one row are dropped, and an empty path gives null.
   */
  private RowIdentity readItemPath(final XMLStreamReader reader, final long structureId, final Set<String> projectKeys, final ItemIdentitySet invalidItems) throws XMLStreamException {
    final List<ItemPath.RowSpec> rowSpecs = new ArrayList<>();
    new SectionReader("itemPath", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("rowId")) {
          ItemForest itemForest = readItemForest(reader, name.toString(), structureId, projectKeys, invalidItems, true);
          if (itemForest.getForest().size() == 1)
            rowSpecs.add(new ItemPath.RowIdSpec(itemForest.getForest().getRow(0)));
        } else if (name.equals("itemId")) {
          // Read before readItemForest advances the stream past this element's start tag.
          boolean persistent = getBooleanAttribute(reader, "persistent");
          ItemForest itemForest = readItemForest(reader, name.toString(), structureId, projectKeys, invalidItems, true);
          if (itemForest.getForest().size() == 1) {
            // The row id from the forest is looked up in the forest's row map to reach the
            // resolved item and its semantics.
            final StructureRow row = itemForest.getRow(itemForest.getForest().getRow(0));
            rowSpecs.add(new ItemPath.ItemIdSpec(row.getItemId(), row.getSemantics(), persistent));
          }
        } else
          skipThisElement();
      }
    }.read();
    return rowSpecs.isEmpty() ? null : new ItemPath(rowSpecs);
  }

  @Override
  protected UserReference readOwner2(@NotNull XMLStreamReader reader) throws XMLStreamException {
    List<SubjectReference> subjects = readPermissionSubjects(reader, "owner2");
    return subjects.size() == 1 ? subjects.get(0).user : null;
  }

  @Override
  protected List<EntityPermission> readPermissions2(@NotNull XMLStreamReader reader) throws XMLStreamException {
    final List<EntityPermission> list = new ArrayList<>();
    new SectionReader("permissions2", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("setLevel")) {
          // The level attribute must be read before readPermissionSubjects consumes this element.
          int level = getIntAttribute(reader, "level");
          List<SubjectReference> subjects = readPermissionSubjects(reader, "setLevel");
          list.add(EntityPermission.setLevel(level, subjects.isEmpty() ? null : subjects.get(0)));
        } else if (name.equals("applyStructure")) {
          long structureId = getLongAttribute(reader, "structureId");
          list.add(EntityPermission.applyStructure(structureId));
        } else
          skipThisElement();
      }
    }.read();
    return list;
  }

  @Override
  protected void readConfiguration(XMLStreamReader reader) throws XMLStreamException {
    progress("processing configuration", true, reader, "configuration");
    final ConfigurationBean[] configurationRef = { null };
    new SectionReader("configuration", reader) {
      EnabledProjects enabledProjects;
      List<PluginPermission> permissions = new ArrayList<>();

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("enabledForProjects")) {
          enabledProjects = readEnabledProjects(reader);
        } else if (name.equals("permission")) {
          permissions.add(readPluginPermission(reader));
        } else
          skipThisElement();
      }

      @Override
      protected void finish(XMLStreamReader reader) {
        configurationRef[0] = new ConfigurationBean(enabledProjects, permissions);
      }
    }.read();
    myCallback.processConfiguration(configurationRef[0]);
  }

  /**
   * Reads the all flag and the project list. The flag stays null when absent, and the list is
   * empty rather than null.
   */
  private EnabledProjects readEnabledProjects(XMLStreamReader reader) throws XMLStreamException {
    final EnabledProjects[] resultRef = { null };
    new SectionReader("enabledForProjects", reader) {
      private Boolean all;
      private List<ProjectReference> projects = new ArrayList<>();

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("all")) {
          all = reader.getElementText().toBoolean();
        } else if (name.equals("projects")) {
          new SectionReader("projects", reader) {
            @Override
            protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
              if (name.equals("project")) {
                projects.add(readProject(reader));
              } else
                skipThisElement();
            }
          }.read();
        } else
          skipThisElement();
      }

      @Override
      protected void finish(XMLStreamReader reader) {
        resultRef[0] = new EnabledProjects(all, projects);
      }
    }.read();
    return resultRef[0];
  }

  /**
   * The permission name comes from a mandatory attribute read before entering the section. anyone
   * stays null and subjects stays an empty list when their elements are absent.
   */
  private PluginPermission readPluginPermission(XMLStreamReader reader) throws XMLStreamException {
    final PluginPermission[] resultRef = { null };
    final String name = getMandatoryAttribute(reader, "name").toString();
    new SectionReader("permission", reader) {
      private Boolean anyone;
      private List<SubjectReference> subjects = Collections.emptyList();

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("anyone")) {
          anyone = reader.getElementText().toBoolean();
        } else if (name.equals("subjects")) {
          subjects = readPermissionSubjects(reader, "subjects");
        } else
          skipThisElement();
      }

      @Override
      protected void finish(XMLStreamReader reader) {
        resultRef[0] = new PluginPermission(name, anyone, subjects);
      }
    }.read();
    return resultRef[0];
  }

  @NotNull
  private List<SubjectReference> readPermissionSubjects(XMLStreamReader reader, String name) throws XMLStreamException {
    final List<SubjectReference> subjects = new ArrayList<>();
    new SectionReader(name, reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("anyone")) {
          subjects.add(SubjectReference.ANYONE);
        } else if (name.equals("user")) {
          // A user key or name with empty text is left out of the map, so the reference receives
          // null for it.
          Map<String, String> values = readChildElementsText(reader, "user", ImmutableSet.of("key", "name"));
          subjects.add(SubjectReference.user(new UserReference(values.get("key"), values.get("name"))));
        } else if (name.equals("group")) {
          String groupName = readChildElementText(reader, "group", "name");
          subjects.add(SubjectReference.group(groupName));
        } else if (name.equals("projectRole")) {
          subjects.add(readPermissionSubjectProjectRole(reader));
        } else
          skipThisElement();
      }
    }.read();
    return subjects;
  }

  /**
   * Builds a role subject from its project and role children. Either one stays null if its element
   * is missing.
   */
  private SubjectReference readPermissionSubjectProjectRole(XMLStreamReader reader) throws XMLStreamException {
    final SubjectReference[] resultRef = { null };
    new SectionReader("projectRole", reader) {
      private ProjectReference projectReference;
      private RoleReference roleReference;

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("project")) {
          projectReference = readProject(reader);
        } else if (name.equals("role")) {
          roleReference = readRole(reader);
        } else
          skipThisElement();
      }

      @Override
      protected void finish(XMLStreamReader reader) {
        resultRef[0] = SubjectReference.role(projectReference, roleReference);
      }
    }.read();
    return resultRef[0];
  }

  /**
   * The id attribute is read first, then the key and name child texts. Missing or empty ones
   * become null.
   */
  private ProjectReference readProject(XMLStreamReader reader) throws XMLStreamException {
    long id = getMandatoryLongAttribute(reader, "id");
    Map<String, String> data = readChildElementsText(reader, "project", new HashSet<>(Arrays.asList("key", "name")));
    return new ProjectReference(id, data.get("key"), data.get("name"));
  }

  private RoleReference readRole(XMLStreamReader reader) throws XMLStreamException {
    long id = getMandatoryLongAttribute(reader, "id");
    String name = readChildElementText(reader, "role", "name");
    return new RoleReference(id, name);
  }

  @Override
  protected void readDarkFeatures(XMLStreamReader reader) throws XMLStreamException {
    progress("processing dark features", true, reader, "dark-features");
    final Map<String, String> properties = new HashMap<>();
    new SectionReader("darkFeatures", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("property")) {
          String key = getMandatoryAttribute(reader, "key").toString();
          String value = reader.getElementText().toString();
          if (!value.isEmpty())
            properties.put(key, value);
        } else
          skipThisElement();
      }
    }.read();
    myCallback.processDarkFeatures(properties);
  }

  @Override
  protected void readAttributeSettings(XMLStreamReader reader) throws XMLStreamException {
    final int[] mode = { -1 };
    final Set<RestAttributeSpec> attributeSpecs = new HashSet<>();
    progress("processing attribute settings", true, reader, "attribute-settings");
    new SectionReader("attributeSettings", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("sensitivityMode")) {
          try {
            mode[0] = Integer.parseInt(reader.getElementText().toString());
          } catch (NumberFormatException e) {
            myLogger.warn("Failed to read sensitivity mode: {}", e.getMessage());
          }
        } else if (name.equals("nonSensitiveAttributes")) {
          attributeSpecs.addAll(readNonSensitiveAttributes(reader));
        } else
          skipThisElement();
      }
    }.read();
    myCallback.processAttributeSensitivitySettings(mode[0], attributeSpecs);
  }

  @Override
  protected void readExtensions(XMLStreamReader reader) throws XMLStreamException {
    progress("processing extensions", true, reader, "extensions");
    new SectionReader("extensions", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (!name.equals("extension")) {
          skipThisElement();
          return;
        }
        String extensionKey = getMandatoryAttribute(reader, "key").toString();
        StructureBackupProvider provider = myExtensionService.getStructureBackupProviders().getProvidersByApp().get(extensionKey);
        if (provider == null || isExtensionSkipped(extensionKey)) {
          skipThisElement();
          return;
        }
        try {
          Map<ItemIdentity, ItemIdentity> resolvedItems =
            Collections.<ItemIdentity, ItemIdentity>unmodifiableMap(myResolvedItems);
          myCallback.processExtensionData(provider, new BackupReaderImpl(reader), resolvedItems);
        } catch (Exception e) {
          String message = String.format("Error occurred while restoring '%s' extension", extensionKey);
          myLogger.warn(message, e);
          myErrorsContainer.reportProblem(BackupUtil.errorMessage(message, e));
          // After a failure the provider may have stopped in the middle of its element. Unless the
          // stream already sits on the closing extension tag, it is advanced to that tag so the
          // outer reader resumes at the next sibling.
          boolean hasUnreadData = reader.getEventType() != XMLStreamConstants.END_ELEMENT || !reader.getLocalName().equals("extension");
          // skip unread data in extension section in case if extension data processed incorrectly in restore process
          if (hasUnreadData) {
            new Skipper("extension", reader).read();
          }

        }
      }
    }.read();
  }

  @Override
  protected void readNotes(final XMLStreamReader reader) throws XMLStreamException {
    progress("processing notes", true, reader, "notes");
    final List<Note> notes = new ArrayList<>();
    new SectionReader("notes", reader) {
      @Override
      protected void element(CharArray elementName, XMLStreamReader reader) throws XMLStreamException {
        if (!StringUtils.equals(elementName, "note")) {
          skipThisElement();
          return;
        }
        Note note = readNote(reader);
        notes.add(note);
      }
    }.read();
    myCallback.processNotes(notes);
  }

  @Override
  protected void readStructureFields(XMLStreamReader reader) throws XMLStreamException {
    progress("processing structure fields", true, reader, "structure-fields");
    new SectionReader("structureFields", reader) {
      @Override
      protected void element(CharArray elementName, XMLStreamReader reader) throws XMLStreamException {
        if (StringUtils.equals(elementName, "fieldInfo")) {
          final String fieldTypeKey = getMandatoryAttribute(reader, "type").toString();
          readFieldInfo(reader, fieldTypeKey);
        } else {
          skipThisElement();
        }
      }

      @Override
      protected void finish(XMLStreamReader reader) {
        myCallback.resolveGenericItemFields();
      }
    }.read();
  }

  /**
   * A fieldInfo element holds field definitions and values, which share the type key taken from
   * the parent's attribute.
   */
  private void readFieldInfo(final XMLStreamReader reader, final String fieldTypeKey) throws XMLStreamException {
    new SectionReader("fieldInfo", reader) {
      @Override
      protected void element(CharArray elementName, XMLStreamReader reader) throws XMLStreamException {
        if (StringUtils.equals(elementName, "field")) {
          readField(reader, fieldTypeKey);
        } else if (StringUtils.equals(elementName, "value")) {
          readFieldValue(reader, fieldTypeKey);
        } else {
          skipThisElement();
        }
      }
    }.read();
  }

  /**
   * Either text stays null when its element is absent, and it is passed on as null.
   */
  private void readFieldValue(final XMLStreamReader reader, final String fieldTypeKey) throws XMLStreamException {
    new SectionReader("value", reader) {
      String serializedValue;
      String resolutionValue;

      @Override
      protected void element(CharArray elementName, XMLStreamReader reader) throws XMLStreamException {
        if (StringUtils.equals(elementName, "serializedValue")) {
          serializedValue = reader.getElementText().toString();
        } else if (StringUtils.equals(elementName, "resolutionValue")) {
          resolutionValue = reader.getElementText().toString();
        } else {
          skipThisElement();
        }
      }

      @Override
      protected void finish(XMLStreamReader reader) {
        myFieldsBackup.addFieldValue(fieldTypeKey, serializedValue, resolutionValue);
      }
    }.read();
  }

  private void readField(final XMLStreamReader reader, final String fieldTypeKey) throws XMLStreamException {
    // Both mandatory attributes are read before the section is entered, since they belong to the
    // start tag.
    final String fieldId = getMandatoryAttribute(reader, "id").toString();
    final String fieldName = getMandatoryAttribute(reader, "name").toString();
    new SectionReader("field", reader) {
      String properties = null;

      @Override
      protected void element(CharArray elementName, XMLStreamReader reader) throws XMLStreamException {
        if (StringUtils.equals(elementName, "properties")) {
          properties = reader.getElementText().toString();
        } else {
          skipThisElement();
        }
      }

      @Override
      protected void finish(XMLStreamReader reader) {
        myFieldsBackup.addField(fieldId, fieldName, fieldTypeKey, properties);
      }
    }.read();
  }

  @NotNull
  private Note readNote(final XMLStreamReader reader) throws XMLStreamException {
    final Note.Builder builder = Note.builder()
      .setId(getMandatoryAttribute(reader, "id").toString())
      .setPermissionScheme(getMandatoryAttribute(reader, "permissionScheme").toString());
    new SectionReader("note", reader) {
      @Override
      protected void element(CharArray elementName, XMLStreamReader reader) throws XMLStreamException {
        if (StringUtils.equals(elementName, "name")) {
          builder.setName(reader.getElementText().toString());
        } else if (StringUtils.equals(elementName, "created")) {
          builder.setCreated(readLong(reader));
        } else if (StringUtils.equals(elementName, "archived")) {
          builder.setArchived(Boolean.parseBoolean(reader.getElementText().toString()));
        }
      }
    }.read();
    return builder.build();
  }

  @Override
  protected void readGenericItemHistory(XMLStreamReader reader) throws XMLStreamException {
    progress("processing generic item history", true, reader, "genericItemHistory");
    final List<GenericItemHistoryRecord> records = new ArrayList<>();
    final Set<Long> affectedStructureIds = new HashSet<>();
    final Set<Long> reportedUnavailableStructures = new HashSet<>();
    final Map<Long, Set<String>> structureItemResolutionProblems = new HashMap<>();

    new SectionReader("genericItemHistory", reader) {
      @Override
      protected void element(CharArray elementName, XMLStreamReader reader) throws XMLStreamException {
        if (!StringUtils.equals(elementName, "historyRecord")) {
          skipThisElement();
          return;
        }
        long itemLongId = getMandatoryLongAttribute(reader, "itemLongId");
        final String itemTypeId = getMandatoryAttribute(reader, "itemTypeId").toString();
        boolean isCreate = getMandatoryBooleanAttribute(reader, "isCreate");
        long timestamp = getMandatoryLongAttribute(reader, "timestamp");
        // A missing author attribute gives null rather than the string "null".
        String authorKey = Objects.toString(getAttribute(reader, "author"), null);
        // Optional attribute; a record without a structure uses the value getLongAttribute returns
        // for a missing attribute.
        long structureId = getLongAttribute(reader, "structure");

        // Read after the attributes, because this consumes the rest of the record element.
        Map<String, String> stringOptions = readRecordLengthyTexts(reader);
        String oldName = stringOptions.get("oldName");
        String newName = stringOptions.get("newName");
        String oldDescription = stringOptions.get("oldDescription");
        String newDescription = stringOptions.get("newDescription");
        String oldParams = stringOptions.get("oldParams");
        String newParams = stringOptions.get("newParams");

        if (!myValidStructures.contains(structureId)) {
          // The warning is logged once per unavailable structure, because the set only accepts
          // each id once.
          if (reportedUnavailableStructures.add(structureId)) {
            logWarn(this + " not processing history of generic items in "
              + "structure " + structureId + ", which was not found in file or wasn't read successfully");
          }
          return;
        }

        // Generic items are found only if they were resolved while reading structure forests,
        // which fills myResolvedItems.
        ItemIdentity itemId = myResolvedItems.get(ItemIdentity.longId(itemTypeId, itemLongId));
        if (itemId == null) {
          myErrorsContainer.reportProblem("A generic item for history mapping is not found");
          return;
        }

        if (StringUtils.isBlank(newName)) {
          myErrorsContainer.reportProblem("An updated item is not found in history record");
          return;
        }

        try {
          // A blank old name means there is no previous state, so oldItem is null. A creation
          // record, for example, has only a new state.
          GenericItem oldItem = StringUtils.isBlank(oldName) ?
            null :
            myCallback.getResolvedGenericItem(structureId, itemId, oldName, oldDescription,
              StructureUtil.<Map<String, String>>fromJson(oldParams));
          GenericItem newItem = myCallback.getResolvedGenericItem(structureId, itemId, newName, newDescription,
            StructureUtil.<Map<String, String>>fromJson(newParams));
          records.add(new GenericItemHistoryRecord(null, itemId, newItem, oldItem, authorKey, timestamp, isCreate));
          if (structureId != 0) {
            affectedStructureIds.add(structureId);
          }
        } catch (StructureException e) {
          String msg = "Found problems while restoring generic item history record for item " + itemId;
          String detailedMsg = BackupUtil.errorMessage(msg, e);
          // The same detailed message for a structure is logged only the first time, and the set
          // keeps one copy for reporting.
          if (!structureItemResolutionProblems.getOrDefault(structureId, Collections.emptySet()).contains(detailedMsg)) {
            myLogger.warn("{}; oldParams= {}; newParams={}", msg, oldParams, newParams, e);
          }
          structureItemResolutionProblems.computeIfAbsent(structureId, i -> new HashSet<>()).add(detailedMsg);
        }
      }
    }.read();

    // Collected problems are reported per structure after the whole section has been read.
    structureItemResolutionProblems.forEach((structureId, problems) -> problems.forEach(
      problem -> getErrorsContainer().reportStructureFieldResolutionProblem(structureId, problem)));

    myCallback.processGenericItemHistory(records, affectedStructureIds);
  }

  /**
   * Maps every child element's tag name to its text. A repeated tag keeps its last text.
   */
  private Map<String, String> readRecordLengthyTexts(final XMLStreamReader reader) throws XMLStreamException {
    final Map<String, String> results = new HashMap<>();
    new SectionReader("historyRecord", reader) {
      @Override
      protected void element(CharArray elementName, XMLStreamReader reader) throws XMLStreamException {
        results.put(elementName.toString(), reader.getElementText().toString());
      }
    }.read();
    return results;
  }

  /**
   * Parses each spec element as JSON. Elements that parse to null are dropped, and duplicates
   * collapse in the set.
   */
  private Set<RestAttributeSpec> readNonSensitiveAttributes(final XMLStreamReader reader) throws XMLStreamException {
    final Set<RestAttributeSpec> attributeSpecs = new HashSet<>();
    new SectionReader("nonSensitiveAttributes", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("spec")) {
          RestAttributeSpec restAttributeSpec = JsonUtil.fromJson(reader.getElementText().toString(), RestAttributeSpec.class,
            myObjectMapper);
          if (restAttributeSpec != null) {
            attributeSpecs.add(restAttributeSpec);
          }
        } else
          skipThisElement();
      }
    }.read();
    return attributeSpecs;
  }

  /**
   * Returns null when the child is missing or has empty text.
   */
  private String readChildElementText(XMLStreamReader reader, String currentElement, String childElement) throws XMLStreamException {
    return readChildElementsText(reader, currentElement, Collections.singleton(childElement)).get(childElement);
  }

  /**
   * Keeps only the requested child tags that have non-empty text. For example, a user element with
   * key text k and an empty name gives {key=k}.
   */
  private Map<String, String> readChildElementsText(XMLStreamReader reader, String currentElement, Set<String> childElements) throws XMLStreamException {
    final Map<String, String> result = new HashMap<>();
    new SectionReader(currentElement, reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        String stringName = name.toString();
        if (childElements.contains(stringName)) {
          CharArray text = reader.getElementText();
          if (text != null && text.length() > 0)
            result.put(stringName, text.toString());
        } else
          skipThisElement();
      }
    }.read();
    return result;
  }

  /**
   * Mutable holder that the nested adjustment reader fills one child element at a time before
   * converting it.
   */
  private static class BackupAdjustment {
    String type;
    ItemForest added;
    RowIdentity moved;
    RowIdentity under;
    RowIdentity after;
    RowIdentity before;

    @Nullable
    Adjustment toAdjustment() {
      Adjustment adjustment = null;
      if (type.equals("add") && added != null && under != null && after != null && before != null) {
        adjustment = new Adjustment.Add(added, under, after, before);
      } else if (type.equals("move") && moved != null && under != null && after != null && before != null) {
        adjustment = new Adjustment.Move(moved, under, after, before);
      }
      return adjustment;
    }
  }
}
