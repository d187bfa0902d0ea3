/*
 * Reads a structure backup file, either plain XML or a zip holding exactly one entry, and hands
 * its sections to a BackupXMLReaderCallback. read() makes two passes: the first parses the whole
 * document only to prove it is well formed, and the second streams it section by section. Each
 * section is read by an anonymous SectionReader whose element method handles child elements by
 * name. Setter flags pick the optional sections, and mySelectedStructureIds filters by structure.
 * Structures accepted while reading the structures section go into myValidStructures, which later
 * gates synchronizers and histories, so those are dropped if they come before the structures
 * section in the file. Subclasses supply root-tag checks, forest and history-entry parsing, and
 * perspectives.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.IntCollections;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemIdentitySet;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services2g.sync.SyncInstanceData;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.DatatypeConverter;

import javolution.text.CharArray;
import javolution.xml.stream.XMLInputFactory;
import javolution.xml.stream.XMLStreamConstants;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * Base class for reading backup data files in XML format.
 */
public abstract class BackupXMLReader {
  /**
   * Batch size for history entries. readHistory flushes to processHistoryEntries whenever this
   * many have built up, so 2500 accepted entries arrive as calls of 1000, 1000 and 500.
   */
  protected static final int HISTORY_ENTRIES_PER_CALL = 1000;
  /**
   * Flush threshold for favorites, counted as structure ids summed over users. The check runs only
   * after a whole user has been added, so a batch can go over it: with 9990 ids pending, a user
   * with 20 more triggers one call carrying 10010.
   */
  protected static final int FAVORITE_ENTRIES_PER_CALL = 10000;

  /**
   * Opened twice by read(): once for the validation pass and once for the real read.
   */
  protected final File myFile;
  protected final BackupXMLReaderCallback myCallback;
  /**
   * Never null, because the constructor puts NOPLogger in place of a null logger.
   */
  protected final Logger myLogger;
  protected final ItemResolver myItemResolver;
  /**
   * Holds the ids of structures that passed validation and for which processStructure returned
   * true. readSynchronizers and readHistory skip any structure not in this set.
   */
  protected final Set<Long> myValidStructures = new HashSet<Long>();
  /**
   * Filled as each structure is parsed, before it is validated. It can therefore also name
   * structures that were later rejected. Null or empty names are never stored.
   */
  protected final Map<Long, String> myStructureNames = new HashMap<Long, String>();
  protected final ErrorsContainerImpl myErrorsContainer = new ErrorsContainerImpl();

  /**
   * All flags start false, so only the structures section is read unless the matching setter is
   * called before read().
   */
  protected boolean myReadProperties;
  /**
   * Null means no filtering. A non-null set, even an empty one, keeps only the ids it contains.
   */
  protected Set<Long> mySelectedStructureIds;
  protected boolean myReadPermissions;
  protected boolean myReadSynchronizers;
  protected boolean myReadHistories;
  protected boolean myReadFavorites;
  protected boolean myReadViews;
  protected boolean myReadViewPermissions;
  protected boolean myReadViewsAssociations;
  protected boolean myReadPerspectives;

  /**
   * Set only when the backup root has version "0.4". It then makes owners and permission rules
   * decode user references as names, and makes favorites migrate user names to user keys.
   */
  protected boolean myUsersAsUserNames;
  protected long myTempRowId = -100;


  /**
   * The callback receives everything parsed. itemResolver is only stored here, for subclasses to
   * use.
   */
  public BackupXMLReader(File file, BackupXMLReaderCallback callback, @Nullable Logger logger, ItemResolver itemResolver) {
    myFile = file;
    myCallback = callback;
    myLogger = logger == null ? NOPLogger.NOP_LOGGER : logger;
    myItemResolver = itemResolver;
  }

  public void setReadProperties(boolean readProperties) {
    myReadProperties = readProperties;
  }

  /**
   * Stores the caller's set itself, so later changes to that set change which structures are read.
   */
  public void setSelectedStructureIds(Set<Long> selectedStructureIds) {
    mySelectedStructureIds = selectedStructureIds;
  }

  public void setReadPermissions(boolean readPermissions) {
    myReadPermissions = readPermissions;
  }

  public void setReadSynchronizers(boolean readSynchronizers) {
    myReadSynchronizers = readSynchronizers;
  }

  public void setReadHistories(boolean readHistories) {
    myReadHistories = readHistories;
  }

  public boolean getReadHistories() {
    return myReadHistories;
  }

  public void setReadFavorites(boolean readFavorites) { myReadFavorites = readFavorites; }

  public void setReadViews(boolean readViews) {
    myReadViews = readViews;
  }

  public void setReadViewPermissions(boolean readViewPermissions) {
    myReadViewPermissions = readViewPermissions;
  }

  public void setReadViewsAssociations(boolean readViewsAssociations) {
    myReadViewsAssociations = readViewsAssociations;
  }

  public void setReadPerspectives(boolean readPerspectives) {
    myReadPerspectives = readPerspectives;
  }

  /**
   * Returns the live map, which is complete only after read() has finished the structures section.
   */
  public Map<Long, String> getStructureNames() {
    return myStructureNames;
  }

  public ErrorsContainerImpl getErrorsContainer() {
    return myErrorsContainer;
  }

  /**
   * Issues go into a separate map keyed by their long id, while every other item is keyed by its
   * identity. For projects, components and versions the message names the item from itemData. Any
   * other kind gets a generic message that includes the whole map.
   */
  protected void addInvalidItemMessage(ItemIdentity itemId, Map<String, String> itemData) {
    if (CoreIdentities.isIssue(itemId)) {
      myErrorsContainer.getInvalidIssueMessages().put(itemId.getLongId(), getCustomMessage("Issue", itemId, itemData, "key", "summary"));
      return;
    }
    String message;
    if (CoreIdentities.isProject(itemId)) {
      message = getCustomMessage("Project", itemId, itemData, "key", "name");
    } else if (CoreIdentities.isComponent(itemId)) {
      message = getCustomMessage("Component", itemId, itemData, "projectKey", "name");
    } else if (CoreIdentities.isVersion(itemId)) {
      message = getCustomMessage("Version", itemId, itemData, "projectKey", "name");
    } else {
      message = "Item " + itemId + " cannot be resolved (" + itemData + ")";
    }
    myErrorsContainer.getInvalidItemMessages().put(itemId, message);
  }

  /**
   * Builds messages such as "Project #5 was not found (ABC Alpha)". If itemData only has a key of
   * "ABC", the result is "Project #5 was not found (ABC)". With neither key nor name, no
   * parenthesis is added.
   */
  private String getCustomMessage(String itemType, ItemIdentity longId, Map<String, String> itemData, String keyKey, String nameKey) {
    final StringBuilder problem = new StringBuilder(itemType).append(" #").append(longId.getLongId()).append(" was not found");
    final String key = itemData.get(keyKey);
    final String name = itemData.get(nameKey);
    if(key != null && name != null) {
      problem.append(" (").append(key).append(' ').append(name).append(')');
    } else if(key != null) {
      problem.append(" (").append(key).append(')');
    } else if(name != null) {
      problem.append(" (").append(name).append(')');
    }
    return problem.toString();
  }

  protected void logInfo(String message) {
    myLogger.info(message);
  }

  protected void logWarn(String message) {
    myLogger.warn(message);
  }

  protected void logWarn(String message, Exception e) {
    myLogger.warn(message, e);
  }

  protected void logError(String message, Exception e) {
    myLogger.error(message, e);
  }


  /**
   * Throws XMLStreamException if the id attribute is missing or not a number, instead of treating
   * that structure as selected.
   */
  protected boolean isStructureSkipped(XMLStreamReader reader, String structureIdAttrName) throws XMLStreamException {
    long id = getMandatoryLongAttribute(reader, structureIdAttrName);
    return isStructureSkipped(id);
  }

  protected boolean isStructureSkipped(long id) {
    return mySelectedStructureIds != null && !mySelectedStructureIds.contains(id);
  }

  /**
   * A missing attribute fails with the message from getMandatoryAttribute. A non-numeric one is
   * turned into an XMLStreamException that carries the raw value and the location.
   */
  protected long getMandatoryLongAttribute(XMLStreamReader reader, String name) throws XMLStreamException {
    try {
      return getMandatoryAttribute(reader, name).toLong();
    } catch (NumberFormatException e) {
      throw new XMLStreamException("bad long " + getAttribute(reader, name) + " at " + reader.getLocation());
    }
  }

  protected static int getMandatoryIntAttribute(XMLStreamReader reader, String name) throws XMLStreamException {
    try {
      return getMandatoryAttribute(reader, name).toInt();
    } catch (NumberFormatException e) {
      throw new XMLStreamException("bad int " + getAttribute(reader, name) + " at " + reader.getLocation());
    }
  }

  @NotNull
  protected static CharArray getMandatoryAttribute(XMLStreamReader reader, String name) throws XMLStreamException {
    CharArray value = getAttribute(reader, name);
    if (value == null)
      throw new XMLStreamException("missing mandatory attribute " + name + " at " + reader.getLocation());
    return value;
  }

  /**
   * Lenient form: a missing or malformed attribute yields 0, so callers cannot tell either case
   * apart from a real 0.
   */
  protected static long getLongAttribute(XMLStreamReader reader, String name) {
    try {
      CharArray value = getAttribute(reader, name);
      if (value == null)
        return 0;
      return value.toLong();
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Linear scan that matches on local name only, ignoring any namespace prefix. The first match
   * wins, and null is returned when the attribute is absent.
   */
  protected static CharArray getAttribute(XMLStreamReader reader, String name) {
    CharArray value = null;
    int length = reader.getAttributeCount();
    for (int i = 0; i < length; i++) {
      CharArray localName = reader.getAttributeLocalName(i);
      if (localName != null && localName.equals(name)) {
        value = reader.getAttributeValue(i);
        break;
      }
    }
    return value;
  }

  /**
   * Reads the element text as an xsd:dateTime and returns epoch milliseconds. Empty or unparsable
   * text fails with the reader location attached.
   */
  protected static Long readTimestamp(XMLStreamReader reader) throws XMLStreamException {
    String text = reader.getElementText().toString();
    if (text.isEmpty())
      throw new XMLStreamException("empty timestamp", reader.getLocation());
    try {
      return DatatypeConverter.parseDateTime(text).getTimeInMillis();
    } catch (IllegalArgumentException e) {
      throw new XMLStreamException("illegal timestamp", reader.getLocation(), e);
    }
  }

  /**
   * Consumes the element text, so the reader ends on the element's end tag. Non-numeric text
   * becomes an XMLStreamException.
   */
  protected static long readLong(XMLStreamReader reader) throws XMLStreamException {
    try {
      return reader.getElementText().toLong();
    } catch (NumberFormatException e) {
      throw new XMLStreamException("illegal number", reader.getLocation(), e);
    }
  }

  protected static int readInt(XMLStreamReader reader) throws XMLStreamException {
    try {
      return reader.getElementText().toInt();
    } catch (NumberFormatException e) {
      throw new XMLStreamException("illegal number", reader.getLocation(), e);
    }
  }

  /**
   * Maps the text through HistoryEntry.Operation.forExternalName. A null result means an unknown
   * name and aborts the read.
   */
  protected static HistoryEntry.Operation readOperation(XMLStreamReader reader) throws XMLStreamException {
    HistoryEntry.Operation operation = HistoryEntry.Operation.forExternalName(reader.getElementText().toString());
    if (operation == null) {
      throw new XMLStreamException("unknown operation", reader.getLocation());
    }
    return operation;
  }

  /**
   * Always decodes as UTF-8. Every stream opened on the way is added to streams, and the caller
   * must close them.
   */
  protected static XMLStreamReader openXml(List<InputStream> streams, File file) throws IOException, XMLStreamException {
    return XMLInputFactory.newInstance().createXMLStreamReader(openInput(streams, file), "UTF-8");
  }

  /**
   * Picks the format from the extension, compared in lower case. "B.XML" is read as plain XML and
   * "b.zip" strictly as a zip. Anything else, such as "b.bak", is tried as a zip first and falls
   * back to plain XML only when openZip returns null.
   */
  protected static InputStream openInput(List<InputStream> streams, File file) throws IOException {
    if (file == null)
      throw new IllegalStateException("backup file not specified");

    InputStream zip;

    // Locale.US keeps case folding independent of the default locale, for example Turkish dotted
    // and dotless i.
    String filename = file.getName().toLowerCase(Locale.US);
    if (filename.endsWith(".xml")) {
      // never try to open zip
      return openStream(file, streams);
    }

    if (filename.endsWith(".zip")) {
      //  file extension is .zip. try to open it strictly as a zip file
      zip = openZip(file, streams);
      if (zip == null)
        throw new IOException("zip file is empty or corrupt");
      else
        return zip;
    }

    //  file extension is unknown - try both zip and xml
    zip = openZip(file, streams);
    return zip == null ? openStream(file, streams) : zip;
  }

  /**
   * Opens the file as a zip archive that must contain exactly one entry and
   * returns a stream positioned at that entry. Returns null if the file cannot
   * be read as a zip or has no entries.
   */
  protected static InputStream openZip(File file, List<InputStream> streams) throws IOException {
    InputStream in = openStream(file, streams);
    ZipInputStream zip = null;
    ZipEntry firstEntry = null;
    // If building the ZipInputStream or reading its first entry throws, the file is not a zip.
    // Returning null lets openInput fall back to plain XML.
    try {
      zip = new ZipInputStream(in);
      streams.add(zip);
      firstEntry = zip.getNextEntry();
    } catch (IOException e) {
      IOUtils.closeQuietly(in);
      return null;
    }
    if (firstEntry == null) {
      return null;
    }
    // A second entry is a hard IOException rather than null, so a multi-entry zip never falls back
    // to XML parsing.
    ZipEntry secondEntry = zip.getNextEntry();
    if (secondEntry != null) {
      throw new IOException("too many files in the zip file");
    }
    // The probe stream is closed and removed from the list, so only the reopened streams stay
    // registered for the caller to close.
    zip.close();
    streams.remove(zip);
    IOUtils.closeQuietly(in);

    // Reopens the file and advances to the single entry, so reads return that entry's uncompressed
    // bytes.
    zip = new ZipInputStream(openStream(file, streams));
    streams.add(zip);
    zip.getNextEntry();
    return zip;
  }

  /**
   * Registers both the file stream and its buffer, so closing the list releases the file handle.
   */
  protected static InputStream openStream(File file, List<InputStream> streams) throws FileNotFoundException {
    FileInputStream is = new FileInputStream(file);
    streams.add(is);
    BufferedInputStream bis = new BufferedInputStream(is);
    streams.add(bis);
    return bis;
  }

  /**
   * Only checks that a root tag exists and passes validateRootTag, without parsing the rest. XML
   * errors are rethrown as IOException, and the streams are closed in every case.
   */
  public void checkBackupFile() throws IOException {
    List<InputStream> streams = new ArrayList<InputStream>();
    try {
      XMLStreamReader reader = openXml(streams, myFile);
      validateXml(reader);
    } catch (XMLStreamException e) {
      throw new IOException("error reading XML from backup file", e);
    } finally {
      Util.close(streams);
    }
  }

  /**
   * Skips prolog events such as comments and processing instructions until the first start
   * element. A document with no element at all fails here.
   */
  protected void validateXml(XMLStreamReader reader) throws XMLStreamException, IOException {
    while (reader.getEventType() != XMLStreamConstants.START_ELEMENT && reader.getEventType() != XMLStreamConstants.END_DOCUMENT) {
      reader.next();
    }
    if (reader.getEventType() == XMLStreamConstants.END_DOCUMENT) {
      throw new XMLStreamException("cannot find root tag");
    }
    validateRootTag(reader);
  }

  protected abstract void validateRootTag(XMLStreamReader reader) throws XMLStreamException;

  /**
   * beforeRead is called only after the first pass has parsed the whole document. A malformed file
   * therefore fails before the callback sees anything. Once beforeRead has returned, afterRead
   * always runs, even when the second pass throws, and any exception it raises is logged rather
   * than propagated.
   */
  public void read() throws IOException {
    logWarn(this + " reading backup data from " + myFile);
    List<InputStream> streams = new ArrayList<InputStream>();
    boolean startedReading = false;
    try {
      XMLStreamReader reader = openXml(streams, myFile);

      validateXml(reader);
      while (reader.hasNext()) {
        reader.next();
      }

      // Closes the first pass's streams and empties the list, so the finally block closes only the
      // streams of the second pass.
      Util.close(streams);
      streams.clear();
      logInfo(this + " file check passed");

      myCallback.beforeRead();
      // Set after beforeRead returns, so if beforeRead throws, afterRead is not called.
      startedReading = true;

      reader = openXml(streams, myFile);
      doReadXml(reader);
    } catch (XMLStreamException e) {
      logError(this + " had problems reading from " + myFile, e);
      throw new IOException("error reading XML from backup file", e);
    } finally {
      Util.close(streams);
      if (startedReading) {
        try {
          myCallback.afterRead();
        } catch (Exception e) {
          logError(this + " exception occured after reading was finished", e);
        }
      }
    }
  }

  /**
   * Scans top-level start elements. The old root "structure" and any other unknown root abort the
   * read, while "structure-backup" carries a mandatory version attribute.
   */
  private void doReadXml(XMLStreamReader reader) throws XMLStreamException {
    while (reader.getEventType() != XMLStreamConstants.END_DOCUMENT) {
      int event = reader.next();
      if (event == XMLStreamConstants.START_ELEMENT) {
        CharArray sname = reader.getLocalName();
        if (sname.equals("structure")) {
          throw new XMLStreamException("structure backup format is too old");
        } else if (sname.equals("structure-backup")) {
          CharArray version = getMandatoryAttribute(reader, "version");
          // Only the exact version string "0.4" switches on user-name handling. Every other
          // version decodes user references as keys.
          myUsersAsUserNames = version.equals("0.4");
          logInfo(this + " reading from backup format version " + version);
          readStructureBackup(reader);
        } else {
          throw new XMLStreamException("bad format at " + reader.getLocation());
        }
      }
    }
  }

  /**
   * Sends each section to its reader. Structures are always read. The other sections need their
   * flag, and viewAssociations needs both myReadViews and myReadViewsAssociations. Elements that
   * match nothing get no handling here.
   */
  private void readStructureBackup(XMLStreamReader reader) throws XMLStreamException {
    new SectionReader("structure-backup", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (myReadProperties && name.equals("properties")) {
          readProperties(reader);
        } else if (name.equals("structures")) {
          readStructures(reader);
        } else if (myReadSynchronizers && name.equals("synchronizers")) {
          readSynchronizers(reader);
        } else if (myReadFavorites && name.equals("favorites")) {
          readFavorites(reader);
        } else if (myReadHistories && name.equals("histories")) {
          readHistories(reader);
        } else if (myReadViews && name.equals("views")) {
          readViews(reader);
        } else if (myReadViews && myReadViewsAssociations && name.equals("viewAssociations")) {
          readViewAssociations(reader);
        } else if (myReadPerspectives && name.equals("perspectives")) {
          readPerspectives(reader);
        }
      }
    }.read();
  }

  /**
   * Collects name-to-text pairs and calls processProperties once after the section. If a property
   * name appears twice, the later value replaces the earlier one.
   */
  protected void readProperties(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing global properties");
    final Map<String, String> properties = new HashMap<String, String>();
    new SectionReader("properties", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("property")) {
          CharArray pname = getMandatoryAttribute(reader, "name");
          properties.put(pname.toString(), reader.getElementText().toString());
        }
      }
    }.read();
    myCallback.processProperties(properties);
  }

  /**
   * beforeStructuresRead and afterStructuresRead always come as a pair, because the closing call
   * sits in finally.
   */
  protected void readStructures(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing structures");
    myCallback.beforeStructuresRead();
    try {
      new SectionReader("structures", reader) {
        protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
          if (name.equals("structure")) {
            if (isStructureSkipped(reader, "id"))
              return;
            // A fresh set for each structure, filled by readItemForest and passed with that
            // structure to the callback.
            final Set<String> projectKeys = new HashSet<String>();
            final StructureBeanForestVersion bfv = readStructureAndForest(reader, projectKeys);
            processStructure(bfv, projectKeys);
          }
        }
      }.read();
    } finally {
      myCallback.afterStructuresRead();
    }
  }

  /**
   * Builds a StructureBean from the child elements. A structure element must contain a forest
   * child: without one, version stays -1 and the StructureBeanForestVersion constructor throws
   * IllegalArgumentException.
   */
  private StructureBeanForestVersion readStructureAndForest(XMLStreamReader reader, final Set<String> projectKeys) throws XMLStreamException {
    final StructureBean s = new StructureBean();
    final long id = getMandatoryLongAttribute(reader, "id");
    // Records permission-rule decoding failures as problems of this structure id.
    final La<String, Void> exceptionsCollector = new La<String, Void>() {
      public Void la(String argument) {
        myErrorsContainer.reportStructureOtherProblem(id, argument);
        return null;
      }
    };
    logInfo(this + " processing structure " + id);
    // One-element arrays let the anonymous reader hand back values, since it may only capture
    // final local variables.
    final ItemForest[] forestHolder = {null};
    final int[] versionHolder = {-1};
    s.setId(id);
    new SectionReader("structure", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("name")) {
          s.setName(reader.getElementText().toString());
        } else if (name.equals("description")) {
          s.setDescription(reader.getElementText().toString());
        } else if (name.equals("owner")) {
          // An owner that cannot be decoded is logged and reported, but the structure is still
          // read, just without an owner.
          try {
            String permission = reader.getElementText().toString();
            s.setOwner(PermissionSubject.fromEncodedString(permission, myUsersAsUserNames));
          } catch (ParseException e) {
            String msg = this + " cannot read owner";
            logWarn(msg + " of structure id " + id, e);
            myErrorsContainer.reportStructureOtherProblem(id, BackupUtil.errorMessage(msg, e));
          }
        } else if (myReadPermissions && name.equals("permissions")) {
          s.setPermissions(readPermissions(reader, exceptionsCollector));
        } else if (name.equals("requireEditOnParent")) {
          s.setEditRequiresParentIssuePermission(reader.getElementText().toBoolean());
        } else if (name.equals("archived")) {
          s.setArchived(reader.getElementText().toBoolean());
        } else if (name.equals("forest")) {
          // The version is read as a long and narrowed to int through CommonUtil.toInt.
          long version = getMandatoryLongAttribute(reader, "version");
          // readItemForest collects items it could not resolve. They are stored for the structure
          // only when at least one was found.
          ItemIdentitySet invalidItems = new ItemIdentitySet();
          ItemForest forest = readItemForest(reader, "forest", id, projectKeys, invalidItems);
          if (!invalidItems.isEmpty()) {
            myErrorsContainer.getInvalidStructureItems().put(id, invalidItems.makeImmutable());
          }
          forestHolder[0] = forest;
          versionHolder[0] = CommonUtil.toInt(version);
        }
      }
    }.read();
    String name = s.getName();
    if (name != null && !name.isEmpty()) {
      myStructureNames.put(id, name);
    }
    return new StructureBeanForestVersion(s, forestHolder[0], versionHolder[0]);
  }

  /**
   * A structure enters myValidStructures only if it passes validation and processStructure returns
   * true. A false return quietly drops the structure's synchronizers and histories as well.
   */
  private void processStructure(StructureBeanForestVersion bfv, Set<String> projectKeys) {
    StructureBean bean = bfv.structureBean;
    if (isStructureAndForestValid(bean, bfv.forest)) {
      if (myCallback.processStructure(bean, bfv.forest, bfv.version, projectKeys)) {
        myValidStructures.add(bean.getId());
      }
    } else {
      logWarn("invalid structure " + bfv.structureBean.getId());
    }
  }

  /**
   * Checks in order: id, then name, then forest. The first failure is logged and, when an id
   * exists, reported, and checking stops there. A null name fails, but an empty name passes.
   */
  private boolean isStructureAndForestValid(StructureBean structureBean, ItemForest forest) {
    final Long id = structureBean.getId();
    if (id == null) {
      logWarn(this + " cannot process structure without ID");
      return false;
    }
    final String name = structureBean.getName();
    if (name == null) {
      final String msg = this + " cannot process structure " + id + " because it doesn't have a name";
      logWarn(msg);
      myErrorsContainer.reportStructureOtherProblem(id, msg);
      return false;
    }
    // A non-null result from ArrayForest.getDiagnostics rejects the whole structure, and the text
    // is included in the report.
    final String diagnostics = ArrayForest.getDiagnostics(forest.getForest());
    if (diagnostics != null) {
      final String msg = this + " not processing structure " + id + " due to problems with the forest: " + diagnostics;
      logWarn(msg);
      myErrorsContainer.reportStructureOtherProblem(id, msg);
      return false;
    }
    return true;
  }


  /**
   * A rule that cannot be decoded is reported and skipped, while the others are kept in document
   * order. The collector decides where reports go: the structure's problems or the view-prefixed
   * problem list.
   */
  private List<PermissionRule> readPermissions(XMLStreamReader reader, final La<String, Void> exceptionsCollector) throws XMLStreamException {
    final List<PermissionRule> list = new ArrayList<PermissionRule>();
    new SectionReader("permissions", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("rule")) {
          String rule = reader.getElementText().toString();
          try {
            list.add(PermissionRule.fromEncodedString(rule, myUsersAsUserNames));
          } catch (ParseException e) {
            String msg = "Cannot decode permission rule [" + rule + "]";
            exceptionsCollector.la(BackupUtil.errorMessage(msg, e));
            logWarn(this + " " + msg, e);
          }
        }
      }
    }.read();
    return list;
  }

  /**
   * projectKeys may be null, since readItemList passes null.
   */
  protected abstract ItemForest readItemForest(XMLStreamReader reader, String elementTag, long structureId, Set<String> projectKeys, ItemIdentitySet invalidItems)
    throws XMLStreamException;

  /**
   * Pads the list with nulls up to level and then sets that slot. With a stack of size 1 and level
   * 3, slots 1 to 3 are added and slot 3 receives the value. A negative level trips the assertion
   * when assertions are enabled; otherwise the call does nothing.
   */
  protected <T> void putStack(List<T> stack, int level, T value) {
    if (level < 0) {
      assert false : level + " " + value;
      return;
    }
    while (level >= stack.size())
      stack.add(null);
    stack.set(level, value);
  }

  /**
   * Returns null for any level outside the list instead of throwing.
   */
  protected <T> T getStack(List<T> stack, int level) {
    return (level < 0 || level >= stack.size()) ? null : stack.get(level);
  }

  /**
   * Accepts the forest only if every depth is 0, by comparing the depths with a list of n zeros.
   * Depths [0,0,1] fail, while [0,0,0] or an empty forest pass.
   */
  protected ItemForest readItemList(XMLStreamReader reader, String elementTag, long structureId, ItemIdentitySet invalidItems) throws XMLStreamException {
    ItemForest forest = readItemForest(reader, elementTag, structureId, null, invalidItems);
    if (!IntCollections.repeat(0, forest.getForest().size()).equals(forest.getForest().getDepths()))
      throw new XMLStreamException("item list expected, not a tree", reader.getLocation());
    return forest;
  }

  /**
   * A synchronizer must pass both the selection filter and myValidStructures. processSynchronizers
   * is called once with the full list, which may be empty.
   */
  protected void readSynchronizers(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing synchronizers");
    final ArrayList<SyncInstanceData> synchronizers = new ArrayList<SyncInstanceData>();
    new SectionReader("synchronizers", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("synchronizer")) {
          if (isStructureSkipped(reader, "structureId"))
            return;
          final SyncInstanceData sync = readSynchronizer(reader);
          if (sync != null) {
            long structureId = sync.structureId;
            long id = sync.instanceId;
            if (myValidStructures.contains(structureId)) {
              synchronizers.add(sync);
            } else {
              logWarn(this + " not processing synchronizer " + id + ", structure " + structureId + " was not found in file or wasn't read successfully");
            }
          }
        }
      }
    }.read();
    myCallback.processSynchronizers(synchronizers);
  }

  /**
   * Accepts two spellings for each field: moduleKey/key, ownerKey/user and parameters/params.
   * Every child's text is read before its name is checked. autosyncEnabled is true for "true" in
   * any letter case. Without a module key the result is null, and the caller drops the
   * synchronizer without a warning.
   */
  private SyncInstanceData readSynchronizer(XMLStreamReader reader) throws XMLStreamException {
    long instanceId = getMandatoryLongAttribute(reader, "id");
    final long structureId = getMandatoryLongAttribute(reader, "structureId");
    final String[] moduleKey = {null};
    final String[] parameters = {null};
    final String[] ownerKey = {null};
    final boolean[] autosyncEnabled = {false};
    new SectionReader("synchronizer", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        String text = reader.getElementText().toString();
        if (name.equals("moduleKey") || name.equals("key")) {
          moduleKey[0] = text;
        } else if (name.equals("ownerKey") || name.equals("user")) {
          ownerKey[0] = text;
        } else if (name.equals("autosyncEnabled")) {
          autosyncEnabled[0] = "true".equalsIgnoreCase(text);
        } else if (name.equals("parameters") || name.equals("params")) {
          parameters[0] = text;
        }
      }
    }.read();
    return moduleKey[0] == null ? null : SyncInstanceData.createInstalled(instanceId, structureId, moduleKey[0], ownerKey[0], parameters[0], autosyncEnabled[0]);
  }

  /**
   * beforeHistoriesRead and afterHistoriesRead always come as a pair, because the closing call
   * sits in finally.
   */
  protected void readHistories(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing structure history");
    myCallback.beforeHistoriesRead();
    try {
      new SectionReader("histories", reader) {
        protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
          if (name.equals("history")) {
            if (isStructureSkipped(reader, "structure"))
              return;
            readHistory(reader);
          }
        }
      }.read();
    } finally {
      myCallback.afterHistoriesRead();
    }
  }


  /**
   * Streams one structure's history in batches of HISTORY_ENTRIES_PER_CALL. prevVersion starts at
   * 0 and only follows accepted entries: with versions 1, 2 (rejected) and 3, entry 3 is read with
   * prevVersion 1.
   */
  private void readHistory(XMLStreamReader reader) throws XMLStreamException {
    final long structureId = getMandatoryLongAttribute(reader, "structure");
    if (!myValidStructures.contains(structureId)) {
      logWarn(this + " not processing history of structure " + structureId + ", which was not found in file or wasn't read successfully");
      return;
    }
    logInfo(this + " processing history for structure " + structureId);
    final List<ItemHistoryEntry> entries = new ArrayList<ItemHistoryEntry>(HISTORY_ENTRIES_PER_CALL);
    final ItemIdentitySet invalidItems = new ItemIdentitySet();
    new SectionReader("history", reader) {
      int prevVersion;

      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("entry")) {
          ItemHistoryEntry entry = readHistoryEntry(structureId, reader, prevVersion, invalidItems);
          entry = filterEntry(entry);
          if (entry != null) {
            prevVersion = entry.version;
            assert entry.structureId == structureId;
            entries.add(entry);
            if (entries.size() >= HISTORY_ENTRIES_PER_CALL) {
              // The same list is cleared right after the call and then reused, so the callback
              // must copy any entries it wants to keep.
              myCallback.processHistoryEntries(structureId, entries);
              entries.clear();
            }
          }
        }
      }
    }.read();
    // Sends the final partial batch. With no accepted entries, processHistoryEntries is never
    // called for this structure.
    if (!entries.isEmpty()) {
      myCallback.processHistoryEntries(structureId, entries);
    }
    if (!invalidItems.isEmpty()) {
      myErrorsContainer.getInvalidHistoryItems().put(structureId, invalidItems.makeImmutable());
    }
  }

  /**
   * May return null, and filterEntry passes null through so the entry is skipped.
   */
  protected abstract ItemHistoryEntry readHistoryEntry(long structureId, XMLStreamReader reader, int prevVersion, ItemIdentitySet invalidItems) throws XMLStreamException;

  /**
   * Drops the whole entry if the forest of any of its changes fails ArrayForest.getDiagnostics.
   * The pathFrom, afterFrom, pathTo, afterTo and originalRows forests are not checked.
   */
  private ItemHistoryEntry filterEntry(ItemHistoryEntry entry) {
    if (entry == null)
      return null;
    for (ItemHistoryChange change : entry.changes) {
      final Forest forest = change.forest.getForest();
      final String diagnostics = ArrayForest.getDiagnostics(forest);
      if (diagnostics != null) {
        logWarn(this + " not processing history entry " + entry.version + " of structure " + entry.structureId + " due to problems with the forest: " + diagnostics);
        return null;
      }
    }
    return entry;
  }


  /**
   * One ObjectMapper is shared by all views in the section. Views that fail builder validation are
   * left out, and processViews is called once.
   */
  protected void readViews(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing views");
    final ObjectMapper mapper = new ObjectMapper();
    final List<StructureViewBean.Builder> views = new ArrayList<StructureViewBean.Builder>();
    new SectionReader("views", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("view")) {
          StructureViewBean.Builder view = readView(reader, mapper);
          if (view != null)
            views.add(view);
        }
      }
    }.read();
    myCallback.processViews(views);
  }

  /**
   * Problems are reported with a view prefix: for id 12, owner failures read "View 12; Cannot read
   * owner". The spec JSON is parsed by StructureUtil.fromJson, and builder.isValid decides whether
   * the view is kept.
   */
  private StructureViewBean.Builder readView(final XMLStreamReader reader, final ObjectMapper mapper) throws XMLStreamException {
    final StructureViewBean.Builder builder = new StructureViewBean.Builder();

    final long id = getMandatoryLongAttribute(reader, "id");
    final String prefix = String.format("View %d; ", id);
    final La<String, Void> exceptionsCollector = new La<String, Void>() {
      public Void la(String argument) {
        myErrorsContainer.reportProblem(prefix + argument);
        return null;
      }
    };
    logInfo(this + " processing view " + id);
    builder.setId(id);

    new SectionReader("view", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("name")) {
          builder.setName(reader.getElementText().toString());
        } else if (name.equals("description")) {
          builder.setDescription(reader.getElementText().toString());
        } else if (name.equals("owner")) {
          try {
            String permission = reader.getElementText().toString();
            builder.setOwner(PermissionSubject.fromEncodedString(permission, myUsersAsUserNames));
          } catch (ParseException e) {
            exceptionsCollector.la("Cannot read owner");
            logWarn(this + " cannot read owner of view id " + id, e);
          }
        } else if (myReadViewPermissions && name.equals("permissions")) {
          builder.setPermissions(readPermissions(reader, exceptionsCollector));
        } else if (name.equals("spec")) {
          String spec = reader.getElementText().toString();
          builder.setSpecification(StructureUtil.fromJson(spec, ViewSpecification.Builder.class, mapper));
        }
      }
    }.read();
    return builder.isValid() ? builder : null;
  }

  /**
   * Each structure child holds ViewSettings JSON. Only the selection filter applies here, not
   * myValidStructures. A repeated id replaces the earlier settings, and JSON that cannot be parsed
   * is logged and skipped.
   */
  protected void readViewAssociations(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing view associations");
    final ObjectMapper mapper = new ObjectMapper();
    final Map<Long, ViewSettings.Builder> viewSettings = new HashMap<Long, ViewSettings.Builder>();
    new SectionReader("viewAssociations", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("structure")) {
          long id = getMandatoryLongAttribute(reader, "id");
          if (isStructureSkipped(id)) {
            return;
          }
          String json = reader.getElementText().toString();
          ViewSettings.Builder builder = StructureUtil.fromJson(json, ViewSettings.Builder.class, mapper);
          if(builder == null) {
            logWarn("cannot read view settings for structure " + id);
          } else {
            viewSettings.put(id, builder);
          }
        }
      }
    }.read();
    myCallback.processViewSettings(viewSettings);
  }

  /**
   * The pending map and its count live in the anonymous reader. It flushes at
   * FAVORITE_ENTRIES_PER_CALL, and finish sends whatever is left. The map is cleared and reused
   * after each call, so the callback must copy what it keeps.
   */
  protected void readFavorites(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing favorites");
    new SectionReader("favorites", reader) {
      int favCount;
      Map<String, LongList> favoriteMap = new HashMap<String, LongList>();
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("user")) {
          String userKey = getMandatoryAttribute(reader, "name").toString();
          // Backups of version 0.4 store user names, so they are migrated before being used as
          // keys.
          if(myUsersAsUserNames) {
            userKey = StructureUtil.migrateUserNameToUserKey(userKey);
          }
          LongList userFavorites = readUserFavorites(reader);
          // Users with no remaining favorites, for example because every structure was filtered
          // out, add nothing to the map.
          if(userFavorites.isEmpty())
            return;
          favCount += userFavorites.size();
          favoriteMap.put(userKey, userFavorites);
          if(favCount >= FAVORITE_ENTRIES_PER_CALL) {
            myCallback.processFavorites(favoriteMap);
            favCount = 0;
            favoriteMap.clear();
          }
        }
      }

      @Override
      protected void finish(XMLStreamReader reader) throws XMLStreamException {
        if(!favoriteMap.isEmpty())
          myCallback.processFavorites(favoriteMap);
      }
    }.read();
  }

  /**
   * Keeps only selected structure ids, then sorts and removes duplicates, so [5,3,5] becomes
   * [3,5].
   */
  private LongList readUserFavorites(XMLStreamReader reader) throws XMLStreamException {
    final LongArray favs = new LongArray();
    new SectionReader("user", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(name.equals("structure")) {
          long id = getMandatoryLongAttribute(reader, "id");
          if(mySelectedStructureIds != null && !mySelectedStructureIds.contains(id))
            return;
          favs.add(id);
        }
      }
    }.read();
    favs.sortUnique();
    return favs;
  }

  protected abstract void readPerspectives(XMLStreamReader reader) throws XMLStreamException;

  /**
   * Carries the parsed bean, its forest and the forest version from readStructureAndForest to
   * processStructure. A negative version is rejected.
   */
  protected static class StructureBeanForestVersion {
    final StructureBean structureBean;
    final ItemForest forest;
    final int version;

    StructureBeanForestVersion(StructureBean structureBean, ItemForest forest, int version) {
      if (version < 0) {
        throw new IllegalArgumentException();
      }
      this.structureBean = structureBean;
      this.forest = forest;
      this.version = version;
    }
  }


  /**
   * Immutable record of one parsed history entry. synchronizer may be null, and changes is stored
   * without copying.
   */
  public static class ItemHistoryEntry {
    public final long structureId;
    public final int version;
    public final int prevVersion;
    public final long timestamp;
    public final String userKey;
    public final Long synchronizer;
    public final List<ItemHistoryChange> changes;

    public ItemHistoryEntry(long structureId, int version, int prevVersion, long timestamp, String userKey, Long synchronizer, List<ItemHistoryChange> changes) {
      this.structureId = structureId;
      this.version = version;
      this.prevVersion = prevVersion;
      this.timestamp = timestamp;
      this.userKey = userKey;
      this.synchronizer = synchronizer;
      this.changes = changes;
    }
  }


  /**
   * Immutable record of one change within a history entry. filterEntry only checks the forest
   * field; the other forests are stored as given.
   */
  public static class ItemHistoryChange {
    public final HistoryEntry.Operation operation;
    public final ItemForest forest;
    public final ItemForest pathFrom;
    public final ItemForest afterFrom;
    public final ItemForest pathTo;
    public final ItemForest afterTo;
    public final int direction;
    public final ItemForest originalRows;

    public ItemHistoryChange(HistoryEntry.Operation operation, ItemForest forest, ItemForest pathFrom, ItemForest afterFrom, ItemForest pathTo, ItemForest afterTo, int direction,
                             ItemForest originalRows) {
      this.operation = operation;
      this.forest = forest;
      this.pathFrom = pathFrom;
      this.afterFrom = afterFrom;
      this.pathTo = pathTo;
      this.afterTo = afterTo;
      this.direction = direction;
      this.originalRows = originalRows;
    }
  }
}
