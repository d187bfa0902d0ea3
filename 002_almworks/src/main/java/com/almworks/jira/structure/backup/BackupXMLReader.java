/*
 * Reads a Structure backup file, plain XML or a zip holding exactly one entry, and passes its
 * contents to a BackupXMLReaderCallback in batches. read() makes two passes over the file. The
 * first pass checks the root tag and counts lines so that progress can be shown as a percentage.
 * The second pass walks the top-level sections of the structure-backup element and sends each
 * selected section to the callback. The myRead* flags and the selected structure and extension
 * sets decide which sections are read; all of them must be set before read(). Structures are
 * recorded in myValidStructures as they are accepted, so synchronizers and histories are kept only
 * for structures that appear earlier in the same file. Format-specific parts, such as forests,
 * owners, permission lists and history entries, are left to subclasses through abstract methods.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.IntCollections;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.util.Ref;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.savedcolumn.SavedColumnInputParameters;
import com.almworks.jira.structure.structure.StructureBean;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.progress.ProgressImpl;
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
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.DatatypeConverter;

import javolution.text.CharArray;
import javolution.xml.stream.XMLInputFactory;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * Base backup reader. An instance holds per-read state (valid structures, names, errors, progress,
 * line count), so it serves one read() at a time, and results are collected through the getters
 * after read() returns.
 */
public abstract class BackupXMLReader {
  /**
   * Maximum number of history entries buffered for one structure before they are passed to
   * processHistoryEntries and the buffer is cleared.
   */
  protected static final int HISTORY_ENTRIES_PER_CALL = 1000;
  /**
   * Threshold on the total number of favorite structure ids, summed over users, at which the
   * buffered user map is passed to processFavorites.
   */
  protected static final int FAVORITE_ENTRIES_PER_CALL = 10000;

  protected final File myFile;
  protected final BackupXMLReaderCallback myCallback;
  protected final Logger myLogger;
  protected final ItemResolver myItemResolver;
  /**
   * Mapper used for every JSON payload in the file: saved column data and parameters, view
   * specifications and view association settings.
   */
  protected final ObjectMapper myObjectMapper = StructureUtil.withUnknownPropertiesMapper();
  /**
   * Ids of structures that passed validation and that the callback accepted. Synchronizers and
   * histories for any other structure id are skipped with a warning.
   */
  protected final Set<Long> myValidStructures = new HashSet<Long>();
  /**
   * Structure id to name, filled for every structure element that has a non-empty name, even if
   * the structure later fails validation.
   */
  protected final Map<Long, String> myStructureNames = new HashMap<Long, String>();
  /**
   * Collects per-item, per-structure and general problems found while reading. It is exposed
   * through getErrorsContainer() so the caller can report them after the read.
   */
  protected final ErrorsContainerImpl myErrorsContainer = new ErrorsContainerImpl();
  /**
   * Progress tracker. Its total is the file's line count, its done value is the current parser
   * line, and it carries the cancellation flag checked by progress().
   */
  protected final ProgressImpl myProgress = new ProgressImpl();
  protected final StructureFieldsBackup myFieldsBackup = new StructureFieldsBackup();
  protected boolean myReadProperties;
  /**
   * When null, every structure is read; otherwise only the structures whose ids are in this set
   * are read.
   */
  protected Set<Long> mySelectedStructureIds;
  protected boolean myReadPermissions;
  protected boolean myReadSynchronizers;
  protected boolean myReadHistories;
  protected boolean myReadGenericItemHistory;
  protected boolean myReadFavorites;
  protected boolean myReadViews;
  protected boolean myReadViewPermissions;
  protected boolean myReadViewsAssociations;
  protected boolean myReadPerspectives;
  protected boolean myReadStructureProperties;
  protected boolean myReadStructureItemProperties;
  protected boolean myReadManualAdjustments;
  protected boolean myReadConfiguration;
  protected boolean myReadDarkFeatures;
  protected boolean myReadSavedColumns;
  protected boolean myReadNotes;
  /**
   * When null, no extension key counts as skipped; otherwise only keys in this set pass
   * isExtensionSkipped.
   */
  protected Set<String> mySelectedExtensionKeys;
  /**
   * Number of lines in the file, found by the first pass in read(). While it is 0, progress() does
   * not update the done value or add a percentage.
   */
  protected int myLineCount;
  /**
   * Operation key used to build the progress activity message key; when null, no activity is set.
   */
  protected String myOperationKey;
  /**
   * True when the backup declares format version 0.4. In that case user references in owners,
   * permission rules and favorites are stored as user names and are converted while reading.
   */
  protected boolean myUsersAsUserNames;

  protected long myTempRowId = -100;

  /**
   * A null logger is replaced by the SLF4J no-op logger, so the log helpers never need a null
   * check.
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

  public void setReadGenericItemHistory(boolean readGenericItemHistory) {
    myReadGenericItemHistory = readGenericItemHistory;
  }

  public boolean getReadHistories() {
    return myReadHistories;
  }

  public void setReadFavorites(boolean readFavorites) {
    myReadFavorites = readFavorites;
  }

  public void setReadViews(boolean readViews) {
    myReadViews = readViews;
  }

  public void setReadStructureProperties(boolean readStructureProperties) {
    myReadStructureProperties = readStructureProperties;
  }

  public void setReadStructureItemProperties(boolean readStructureItemProperties) {
    myReadStructureItemProperties = readStructureItemProperties;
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

  public void setReadManualAdjustments(boolean readManualAdjustments) {
    myReadManualAdjustments = readManualAdjustments;
  }

  public boolean isReadConfiguration() {
    return myReadConfiguration;
  }

  public void setReadConfiguration(boolean readConfiguration) {
    myReadConfiguration = readConfiguration;
  }

  public boolean isReadDarkFeatures() {
    return myReadDarkFeatures;
  }

  public void setReadDarkFeatures(boolean readDarkFeatures) {
    myReadDarkFeatures = readDarkFeatures;
  }

  public void setReadSavedColumns(boolean readSavedColumns) {
    myReadSavedColumns = readSavedColumns;
  }

  public boolean isReadNotes() {
    return myReadNotes;
  }

  public void setReadNotes(boolean readNotes) {
    myReadNotes = readNotes;
  }

  public void setSelectedExtensionKeys(Set<String> selectedExtensionKeys) {
    mySelectedExtensionKeys = selectedExtensionKeys;
  }

  public void setOperationKey(String operationKey) {
    myOperationKey = operationKey;
  }

  public Map<Long, String> getStructureNames() {
    return myStructureNames;
  }

  public ErrorsContainerImpl getErrorsContainer() {
    return myErrorsContainer;
  }

  public ProgressImpl getProgress() {
    return myProgress;
  }

  public StructureFieldsBackup getFieldsBackup() {
    return myFieldsBackup;
  }

  /**
   * Records a readable message for an item that could not be resolved. Issues are stored by
   * numeric id in the invalid-issue map; every other item type is stored by its identity in the
   * invalid-item map. Projects report key and name, components and versions report project key and
   * name, and any other type falls back to dumping the raw item data map.
   */
  protected void addInvalidItemMessage(ItemIdentity itemId, Map<String, String> itemData) {
    if (CoreIdentities.isIssue(itemId)) {
      myErrorsContainer.getInvalidIssueMessages().put(itemId.getLongId(), getCustomMessage("Issue", itemId, itemData, "key", "summary"));
    } else {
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
  }

  /**
   * Builds the message "<type> #<id> was not found" and appends whichever of the key and name
   * values are present. For example, with key "ABC-1" and name "Fix" the suffix is " (ABC-1 Fix)";
   * with only the key it is " (ABC-1)"; with neither there is no suffix.
   */
  private String getCustomMessage(String itemType, ItemIdentity longId, Map<String, String> itemData, String keyKey, String nameKey) {
    StringBuilder problem = new StringBuilder(itemType).append(" #").append(longId.getLongId()).append(" was not found");
    String key = itemData.get(keyKey);
    String name = itemData.get(nameKey);
    if (key != null && name != null)
      problem.append(" (").append(key).append(' ').append(name).append(')');
    else if (key != null)
      problem.append(" (").append(key).append(')');
    else if (name != null)
      problem.append(" (").append(name).append(')');
    return problem.toString();
  }

  /**
   * Central progress hook. It updates the done line, optionally checks for cancellation, sets the
   * localized activity and logs a message. The reader may be null (nothing to measure yet), and
   * activityKey may be null (activity stays unchanged).
   */
  protected void progress(String logMessage, boolean checkCancelled, XMLStreamReader reader, String activityKey, Object... activityArgs) throws Cancelled
  {
    if (reader != null && myLineCount > 0) {
      int line = reader.getLocation().getLineNumber();
      myProgress.setDone(line);
      if (logMessage != null) logMessage += String.format(", line %d of %d (%d%%)", line, myLineCount, (int) (line * 100.0f / myLineCount));
    }
    // On cancellation it first records the "cancelled" activity, calling itself with
    // checkCancelled false so the call cannot recurse again, and then throws Cancelled. read()
    // catches that exception and ends normally.
    if (checkCancelled && myProgress.isCancelled()) {
      progress(null, false, null, "cancelled");
      throw new Cancelled();
    }
    // The activity key is built from both the operation key and the activity key, so without an
    // operation key no activity message is set at all.
    if (activityKey != null && myOperationKey != null) {
      myProgress.setActivity("str.admin.+" + myOperationKey + "+.activity.+" + activityKey, activityArgs);
    }
    if (logMessage != null) {
      // Progress messages are logged at warn level and prefixed with this reader's toString().
      logWarn(this + " " + logMessage);
    }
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
   * Reads the structure id from the named mandatory attribute; a missing or non-numeric id throws
   * XMLStreamException instead of counting as skipped.
   */
  protected boolean isStructureSkipped(XMLStreamReader reader, String structureIdAttrName) throws XMLStreamException {
    long id = getMandatoryLongAttribute(reader, structureIdAttrName);
    return isStructureSkipped(id);
  }

  /**
   * With no selection set, nothing is skipped; otherwise any id not in the set is skipped.
   */
  protected boolean isStructureSkipped(long id) {
    return mySelectedStructureIds != null && !mySelectedStructureIds.contains(id);
  }

  protected boolean isExtensionSkipped(String key) {
    return mySelectedExtensionKeys != null && !mySelectedExtensionKeys.contains(key);
  }

  /**
   * Wraps the NumberFormatException thrown by CharArray's conversion into an XMLStreamException
   * that shows the raw value and the parser location. The same pattern is used for long and int
   * attributes below.
   */
  protected boolean getMandatoryBooleanAttribute(XMLStreamReader reader, String name) throws XMLStreamException {
    try {
      return getMandatoryAttribute(reader, name).toBoolean();
    } catch (NumberFormatException e) {
      throw new XMLStreamException("bad boolean " + getAttribute(reader, name) + " at " + reader.getLocation());
    }
  }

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

  /**
   * Returns the attribute value or throws XMLStreamException naming the attribute and the
   * location. It never returns null.
   */
  @NotNull
  protected static CharArray getMandatoryAttribute(XMLStreamReader reader, String name) throws XMLStreamException {
    CharArray r = getAttribute(reader, name);
    if (r == null)
      throw new XMLStreamException("missing mandatory attribute " + name + " at " + reader.getLocation());
    return r;
  }

  /**
   * Lenient variant: a missing or malformed value yields 0 rather than an error, so callers cannot
   * tell "absent" from an explicit 0.
   */
  protected static long getLongAttribute(XMLStreamReader reader, String name) {
    try {
      CharArray r = getAttribute(reader, name);
      if (r == null) return 0;
      return r.toLong();
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  protected static int getIntAttribute(XMLStreamReader reader, String name) {
    try {
      CharArray r = getAttribute(reader, name);
      if (r == null) return 0;
      return r.toInt();
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Only the text "true", ignoring case, gives true; a missing attribute or any other text gives
   * false.
   */
  protected static boolean getBooleanAttribute(XMLStreamReader reader, String name) {
    CharArray r = getAttribute(reader, name);
    if (r != null)
      return Boolean.parseBoolean(r.toString());
    else
      return false;
  }

  /**
   * Linear scan of the current element's attributes that matches local names only, so namespace
   * prefixes are ignored. It returns the first match, or null when the attribute is absent.
   */
  protected static CharArray getAttribute(XMLStreamReader reader, String name) {
    CharArray r = null;
    int length = reader.getAttributeCount();
    for (int i = 0; i < length; i++) {
      CharArray nm = reader.getAttributeLocalName(i);
      if (nm != null) {
        if (nm.equals(name)) {
          r = reader.getAttributeValue(i);
          break;
        }
      }
    }
    return r;
  }

  /**
   * Parses the element text as an XML Schema dateTime and returns epoch milliseconds. Empty text
   * and unparsable text both throw XMLStreamException carrying the location.
   */
  protected static Long readTimestamp(XMLStreamReader reader) throws XMLStreamException {
    final String text = reader.getElementText().toString();
    if (text.isEmpty()) {
      throw new XMLStreamException("empty timestamp", reader.getLocation());
    }
    try {
      return DatatypeConverter.parseDateTime(text).getTimeInMillis();
    } catch (IllegalArgumentException e) {
      throw new XMLStreamException("illegal timestamp", reader.getLocation(), e);
    }
  }

  /**
   * Reads the whole element text as a number; non-numeric text becomes an XMLStreamException that
   * keeps the cause.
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
   * Maps the element text to a history operation by its external name; unknown names fail the read
   * rather than yielding null.
   */
  protected static HistoryEntry.Operation readOperation(final XMLStreamReader reader) throws XMLStreamException {
    final HistoryEntry.Operation operation;
    operation = HistoryEntry.Operation.forExternalName(reader.getElementText().toString());
    if (operation == null)
      throw new XMLStreamException("unknown operation", reader.getLocation());
    return operation;
  }

  /**
   * Decodes the input as UTF-8 whatever the file's declared encoding is. Every stream opened along
   * the way is appended to the streams list, and the caller must close them all.
   */
  protected static XMLStreamReader openXml(List<InputStream> streams, File file) throws IOException, XMLStreamException {
    return XMLInputFactory.newInstance().createXMLStreamReader(openInput(streams, file), "UTF-8");
  }

  /**
   * Picks the input by extension. ".xml" is read directly. ".zip" must contain exactly one entry,
   * or an IOException is thrown. Any other name is tried as a zip first and read as plain XML if
   * no zip entry can be read.
   */
  protected static InputStream openInput(List<InputStream> streams, File file) throws IOException {
    if (file == null)
      throw new IllegalStateException("backup file not specified");
    // Lowercasing with Locale.US keeps the extension check independent of the default locale, so
    // ".XML" and ".Zip" match as well.
    String filename = file.getName().toLowerCase(Locale.US);
    if (filename.endsWith(".xml"))
      return openStream(file, streams);
    else if (filename.endsWith(".zip")) {
      InputStream zip = openZip(file, streams);
      if (zip == null) {
        throw new IOException("zip file is empty or corrupt");
      }
      return zip;
    } else {
      InputStream zip = openZip(file, streams);
      return zip == null ? openStream(file, streams) : zip;
    }
  }

  /**
   * Returns a stream positioned at the start of the single entry's data, or null when the first
   * entry cannot be read. A second entry is an error. The file is scanned once to count entries
   * and then reopened so that the returned stream starts at the first entry again.
   */
  protected static InputStream openZip(File file, List<InputStream> streams) throws IOException {
    InputStream in = openStream(file, streams);
    ZipInputStream zip;
    ZipEntry entry1;
    // An IOException while reading the first entry means the file is not a usable zip. The raw
    // stream is closed and null is returned, which lets openInput fall back to plain XML for files
    // of unknown type.
    try {
      zip = new ZipInputStream(in);
      streams.add(zip);
      entry1 = zip.getNextEntry();
    } catch (IOException e) {
      IOUtils.closeQuietly(in);
      return null;
    }
    // No entry at all, for example an empty archive or a file without zip headers, also returns
    // null. The streams opened so far stay in the list for the caller to close.
    if (entry1 == null)
      return null;
    // Reading the next header checks that the archive holds only one file; the backup must be a
    // single XML document.
    ZipEntry entry2 = zip.getNextEntry();
    if (entry2 != null)
      throw new IOException("too many files in the zip file");
    // The counting stream is closed and taken out of the tracking list so it is not closed twice,
    // and a fresh stream chain is opened from the file start.
    zip.close();
    streams.remove(zip);
    IOUtils.closeQuietly(in);
    zip = new ZipInputStream(openStream(file, streams));
    streams.add(zip);
    // Advances the new zip stream to the first entry, so reads return that entry's uncompressed
    // bytes.
    zip.getNextEntry();
    return zip;
  }

  /**
   * Opens a buffered file stream and registers both the raw and the buffered stream in the list,
   * so closing the list releases the file handle even if wrapping fails later.
   */
  protected static InputStream openStream(File file, List<InputStream> streams) throws FileNotFoundException {
    FileInputStream is = new FileInputStream(file);
    streams.add(is);
    BufferedInputStream bis = new BufferedInputStream(is);
    streams.add(bis);
    return bis;
  }

  /**
   * Quick check that the file opens and has a root element the subclass accepts; it reads no
   * further than the root tag. XML errors are turned into IOException, and all streams are closed
   * in every case.
   */
  public void checkBackupFile() throws IOException {
    List<InputStream> streams = new ArrayList<InputStream>();
    try {
      validateXml(openXml(streams, myFile));
    } catch (XMLStreamException e) {
      throw new IOException("error reading XML from backup file", e);
    } finally {
      Util.close(streams);
    }
  }

  /**
   * Skips the prolog (declaration, comments, whitespace) up to the first start element. A document
   * without any element is rejected before the subclass looks at the root tag.
   */
  protected void validateXml(XMLStreamReader reader) throws XMLStreamException, IOException {
    while (reader.getEventType() != XMLStreamReader.START_ELEMENT && reader.getEventType() != XMLStreamReader.END_DOCUMENT)
      reader.next();
    if (reader.getEventType() == XMLStreamReader.END_DOCUMENT)
      throw new XMLStreamException("cannot find root tag");
    validateRootTag(reader);
  }

  /**
   * Subclass hook that checks the root element's name and attributes and throws XMLStreamException
   * when the file is not a backup this reader supports.
   */
  protected abstract void validateRootTag(final XMLStreamReader reader) throws XMLStreamException;

  /**
   * Runs the whole read. Pass one validates the root and scans to the end only to learn the line
   * count. Pass two reopens the file and parses it. beforeRead and afterRead bracket pass two, and
   * afterRead runs even when pass two fails. XML errors are rethrown as IOException, while
   * cancellation returns normally.
   */
  public void read() throws IOException {
    List<InputStream> streams = new ArrayList<InputStream>();
    boolean startedReading = false;
    try {
      progress("reading backup data from " + myFile, true, null, "validate");
      XMLStreamReader reader = openXml(streams, myFile);
      validateXml(reader);
      // Full scan with no processing; the final location gives the total number of lines, which
      // becomes the progress total.
      while (reader.hasNext()) {
        reader.next();
      }
      myLineCount = reader.getLocation().getLineNumber();
      myProgress.initialize(myLineCount);
      // The first pass's streams are closed and the list is cleared before reopening, so the
      // finally block only closes the second pass's streams.
      Util.close(streams);
      streams.clear();
      progress("file check passed", true, null, "prepare");
      // startedReading is set only after beforeRead returns, so afterRead is called only when
      // beforeRead succeeded.
      myCallback.beforeRead();
      startedReading = true;
      reader = openXml(streams, myFile);
      doReadXml(reader);
      progress("process complete", false, null, "complete");
      myProgress.complete();
    } catch (XMLStreamException e) {
      logError(this + " had problems reading from " + myFile, e);
      throw new IOException("error reading XML from backup file", e);
    } catch (Cancelled e) {
      // Cancellation is logged and recorded as an activity but not rethrown, so the caller sees a
      // normal return and should inspect the progress state.
      progress("was cancelled", false, null, "cancelled");
    } finally {
      Util.close(streams);
      // Exceptions from afterRead are logged and swallowed so they cannot hide the original
      // exception or turn a finished read into a failure.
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
   * Handles each top-level element until the end of the document: a root named "structure" is
   * rejected as too old, "structure-backup" is parsed, and any other element name is a format
   * error.
   */
  private void doReadXml(XMLStreamReader reader) throws XMLStreamException {
    while (reader.getEventType() != XMLStreamReader.END_DOCUMENT) {
      final int ev = reader.next();
      if (ev == XMLStreamReader.START_ELEMENT) {
        CharArray sname = reader.getLocalName();
        if (sname.equals("structure"))
          throw new XMLStreamException("structure backup format is too old");
        else if (sname.equals("structure-backup")) {
          CharArray version = getMandatoryAttribute(reader, "version");
          // Only version "0.4" switches user references to name mode; every other version string
          // reads them as stored.
          myUsersAsUserNames = version.equals("0.4");
          progress("reading from backup format version " + version, false, null, null);
          readStructureBackup(reader);
        } else {
          throw new XMLStreamException("bad format at " + reader.getLocation());
        }
      }
    }
  }

  /**
   * Dispatches each child of structure-backup to its section reader. Structure fields, structures
   * and extensions are always read; each other section is read only if its flag is set, and
   * anything else is skipped. Synchronizers and histories rely on structures read earlier, so a
   * backup whose structures section comes after them loses those entries.
   */
  private void readStructureBackup(final XMLStreamReader reader) throws XMLStreamException {
    (new SectionReader("structure-backup", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (myReadProperties && name.equals("properties")) {
          readProperties(reader);
        } else if (name.equals("structureFields")) {
          readStructureFields(reader);
        } else if (name.equals("structures")) {
          readStructures(reader);
        } else if (myReadSynchronizers && name.equals("synchronizers")) {
          readSynchronizers(reader);
        } else if (myReadFavorites && name.equals("favorites")) {
          readFavorites(reader);
        } else if (myReadHistories && name.equals("histories")) {
          readHistories(reader);
        } else if (myReadSavedColumns && name.equals("savedColumns")) {
          readSavedColumns(reader);
        } else if (myReadViews && name.equals("views")) {
          readViews(reader);
        } else if (myReadViews && myReadViewsAssociations && name.equals("viewAssociations")) {
          readViewAssociations(reader);
        } else if (myReadPerspectives && name.equals("perspectives")) {
          readPerspectives(reader);
        } else if (myReadStructureProperties && name.equals("structureProperties")) {
          readStructureProperties(reader);
        } else if (myReadStructureItemProperties && name.equals("structureItemProperties")) {
          readStructureItemProperties(reader);
        } else if (myReadConfiguration && name.equals("configuration")) {
          readConfiguration(reader);
        } else if (myReadConfiguration && name.equals("attributeSettings")) {
          readAttributeSettings(reader);
        } else if (myReadDarkFeatures && name.equals("darkFeatures")) {
          readDarkFeatures(reader);
        } else if (myReadNotes && name.equals("notes")) {
          readNotes(reader);
        } else if (name.equals("extensions")) {
          readExtensions(reader);
        } else if (myReadNotes && name.equals("notes")) {
          readNotes(reader);
        } else if (myReadGenericItemHistory && name.equals("genericItemHistory")) {
          readGenericItemHistory(reader);
        } else {
          skipThisElement();
        }
      }
    }).read();
  }

  /**
   * Collects every property element's name and text into one map and passes it to the callback
   * once, after the whole section has been read. A property without a name attribute fails the
   * read; a repeated name keeps its last value.
   */
  protected void readProperties(XMLStreamReader reader) throws XMLStreamException {
    progress("processing global properties", true, reader, "global-properties");
    final Map<String, String> properties = new HashMap<String, String>();
    new SectionReader("properties", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("property")) {
          CharArray pname = getMandatoryAttribute(reader, "name");
          properties.put(pname.toString(), reader.getElementText().toString());
        } else {
          skipThisElement();
        }
      }
    }.read();
    myCallback.processProperties(properties);
  }

  /**
   * Reads and hands over each selected structure one by one; the before and after callbacks
   * bracket the section even when reading fails.
   */
  protected void readStructures(XMLStreamReader reader) throws XMLStreamException {
    progress("processing structures", true, reader, "structures");
    myCallback.beforeStructuresRead();
    try {
      new SectionReader("structures", reader) {
        protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
          if (name.equals("structure") && !isStructureSkipped(reader, "id")) {
            Set<String> projectKeys = new HashSet<String>();
            StructureData data = readStructureData(reader, projectKeys);
            processStructure(data, projectKeys);
          } else {
            skipThisElement();
          }
        }
      }.read();
    } finally {
      myCallback.afterStructuresRead();
    }
  }

  /**
   * Parses one structure element into a bean plus the parts the bean cannot hold: owner2,
   * permissions2, the forest with its version, and manual adjustments. One-element arrays act as
   * mutable holders that the anonymous section reader can write to. Unresolvable items in the
   * forest or in the adjustments are recorded per structure id.
   */
  private StructureData readStructureData(XMLStreamReader reader, Set<String> projectKeys) throws XMLStreamException {
    final StructureBean s = new StructureBean();
    final long id = getMandatoryLongAttribute(reader, "id");
    Consumer<String> errorCollector = message -> myErrorsContainer.reportStructureOtherProblem(id, message);
    progress("processing structure " + id, true, reader, "structure", id);
    final UserReference[] ownerRef = {null};
    final List[] permissionsRef = {null};
    final ItemForest[] forestRef = {null};
    // Stays at -1 when no forest element is present, and StructureData rejects a negative version
    // with IllegalArgumentException, so every structure element must contain a forest.
    final int[] versionRef = {-1};
    final ManualAdjustments[] adjustmentsRef = {null};
    s.setId(id);
    new SectionReader("structure", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("name")) {
          s.setName(reader.getElementText().toString());
        } else if (name.equals("description")) {
          s.setDescription(reader.getElementText().toString());
        } else if (name.equals("owner")) {
          // The legacy owner is an encoded subject string. A parse failure is logged and reported
          // for this structure, the owner is left unset, and reading continues.
          try {
            String permission = reader.getElementText().toString();
            s.setOwner(PermissionSubject.fromEncodedString(permission, myUsersAsUserNames));
          } catch (ParseException e) {
            String msg = this + " cannot read owner";
            logWarn(msg + " of structure id " + id, e);
            myErrorsContainer.reportStructureOtherProblem(id, BackupUtil.errorMessage(msg, e));
          }
        } else if (name.equals("owner2")) {
          ownerRef[0] = readOwner2(reader);
        } else if (myReadPermissions && name.equals("permissions")) {
          s.setPermissions(readPermissions(reader, errorCollector));
        } else if (myReadPermissions && name.equals("permissions2")) {
          permissionsRef[0] = readPermissions2(reader);
        } else if (name.equals("requireEditOnParent")) {
          s.setEditRequiresParentIssuePermission(reader.getElementText().toBoolean());
        } else if (name.equals("archived")) {
          s.setArchived(reader.getElementText().toBoolean());
        } else if (name.equals("forest")) {
          long version = getMandatoryLongAttribute(reader, "version");
          ItemIdentitySet invalidItems = new ItemIdentitySet();
          ItemForest forest = readItemForest(reader, "forest", id, projectKeys, invalidItems);
          if (!invalidItems.isEmpty()) {
            myErrorsContainer.getInvalidStructureItems().put(id, invalidItems.makeImmutable());
          }
          forestRef[0] = forest;
          versionRef[0] = CommonUtil.toInt(version);
        } else if (myReadManualAdjustments && name.equals("manualAdjustments")) {
          ItemIdentitySet invalidItems = new ItemIdentitySet();
          ManualAdjustments adjustments = readManualAdjustments(reader, id, projectKeys, invalidItems);
          if (!invalidItems.isEmpty()) {
            myErrorsContainer.getInvalidStructureItems().put(id, invalidItems.makeImmutable());
          }
          adjustmentsRef[0] = adjustments;
        } else {
          skipThisElement();
        }
      }
    }.read();
    // The name is recorded here, before validation, so error reports can show names even for
    // structures that are rejected later.
    String name = s.getName();
    if (name != null && !name.isEmpty()) {
      myStructureNames.put(id, name);
    }
    return new StructureData(s, ownerRef[0], permissionsRef[0], forestRef[0], versionRef[0], adjustmentsRef[0]);
  }

  /**
   * Only a structure that passes validation and that the callback accepts (returns true) is added
   * to myValidStructures, which later decides whether its synchronizers and histories are read.
   */
  private void processStructure(StructureData data, Set<String> projectKeys) {
    if (isStructureAndForestValid(data.structureBean, data.forest)) {
      if (myCallback.processStructure(data, projectKeys)) {
        myValidStructures.add(data.structureBean.getId());
      }
    } else {
      logWarn("invalid structure " + data.structureBean.getId());
    }
  }

  /**
   * Rejects a structure without an id or name, or one whose forest fails ArrayForest diagnostics.
   * Each rejection is logged, and all but the missing-id case are reported against the structure
   * id.
   */
  private boolean isStructureAndForestValid(StructureBean structureBean, ItemForest forest) {
    Long id = structureBean.getId();
    if (id == null) {
      logWarn(this + " cannot process structure without ID");
      return false;
    }
    String name = structureBean.getName();
    if (name == null) {
      String msg = this + " cannot process structure " + id + " because it doesn't have a name";
      logWarn(msg);
      myErrorsContainer.reportStructureOtherProblem(id, msg);
      return false;
    }
    // getDiagnostics returns a description of any problem in the forest, or null for a well-formed
    // forest.
    String diagnostics = ArrayForest.getDiagnostics(forest.getForest());
    if (diagnostics != null) {
      String msg = this + " not processing structure " + id + " due to problems with the forest: " + diagnostics;
      logWarn(msg);
      myErrorsContainer.reportStructureOtherProblem(id, msg);
      return false;
    }
    return true;
  }

  /**
   * Decodes each rule element. A rule that cannot be decoded is dropped, reported through
   * errorCollector and logged, and the remaining rules are kept in file order.
   */
  private List<PermissionRule> readPermissions(XMLStreamReader reader, Consumer<String> errorCollector) throws XMLStreamException {
    final List<PermissionRule> list = new ArrayList<PermissionRule>();
    new SectionReader("permissions", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("rule")) {
          final String rule = reader.getElementText().toString();
          try {
            list.add(PermissionRule.fromEncodedString(rule, myUsersAsUserNames));
          } catch (ParseException e) {
            String msg = "Cannot decode permission rule [" + rule + "]";
            errorCollector.accept(BackupUtil.errorMessage(msg, e));
            logWarn(this + " " + msg, e);
          }
        } else
          skipThisElement();
      }
    }.read();
    return list;
  }

  /**
   * Subclass hook that parses an owner2 element into a user reference; the result is stored in
   * StructureData or ViewData, not on the bean.
   */
  protected abstract UserReference readOwner2(@NotNull XMLStreamReader reader) throws XMLStreamException;

  protected abstract List<EntityPermission> readPermissions2(@NotNull XMLStreamReader reader) throws XMLStreamException;

  /**
   * Subclass hook that parses a forest element named by elementTag. It adds unresolvable items to
   * invalidItems, which callers record only when the set is non-empty. projectKeys may be null, as
   * readItemList passes.
   */
  protected abstract ItemForest readItemForest(XMLStreamReader reader, String elementTag, long structureId, Set<String> projectKeys, ItemIdentitySet invalidItems) throws XMLStreamException;

  protected abstract ManualAdjustments readManualAdjustments(XMLStreamReader reader, long structureId, Set<String> projectKeys, ItemIdentitySet invalidItems) throws XMLStreamException;

  /**
   * Stores a value at a depth index in a list used as a stack by level, padding with nulls as
   * needed. For example, with size 2 and level 4 it appends three nulls (indices 2, 3, 4) and then
   * sets index 4. A negative level trips the assertion when assertions are enabled and is
   * otherwise ignored.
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
   * Safe lookup: any level outside 0 to size-1 returns null instead of throwing.
   */
  protected <T> T getStack(List<T> stack, int level) {
    return level >= 0 && level < stack.size() ? stack.get(level) : null;
  }

  /**
   * Reads a forest and requires that it be flat. Depths [0,0,0] pass, while [0,1] fails because
   * the second row is a child.
   */
  protected ItemForest readItemList(XMLStreamReader reader, String elementTag, long structureId, ItemIdentitySet invalidItems) throws XMLStreamException {
    ItemForest forest = readItemForest(reader, elementTag, structureId, null, invalidItems);
    // Compares the depth list to a list of zeros of the same length, so any row at depth above 0
    // fails the read.
    if (!IntCollections.repeat(0, forest.getForest().size()).equals(forest.getForest().getDepths()))
      throw new XMLStreamException("item list expected, not a tree", reader.getLocation());
    return forest;
  }

  /**
   * Collects synchronizers for selected and valid structures and passes the whole list to the
   * callback once at the end of the section.
   */
  protected void readSynchronizers(XMLStreamReader reader) throws XMLStreamException {
    progress("processing synchronizers", true, reader, "synchronizers");
    final ArrayList<SyncInstanceBackupData> synchronizers = new ArrayList<SyncInstanceBackupData>();
    new SectionReader("synchronizers", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("synchronizer") && !isStructureSkipped(reader, "structureId")) {
          SyncInstanceBackupData sync = readSynchronizer(reader);
          if (sync != null) {
            long structureId = sync.structureId;
            long id = sync.instanceId;
            if (myValidStructures.contains(structureId)) {
              synchronizers.add(sync);
            } else {
              logWarn(this + " not processing synchronizer " + id + ", structure " + structureId + " was not found in file or wasn't read successfully");
            }
          }
        } else {
          skipThisElement();
        }
      }
    }.read();
    myCallback.processSynchronizers(synchronizers);
  }

  /**
   * Parses one synchronizer; id and structureId are mandatory attributes. Each child's text is
   * read before its name is matched. Older and newer element names are both accepted, such as key
   * or moduleKey, user or ownerKey, params or parameters. Without a module key the result is null
   * and the synchronizer is dropped.
   */
  private SyncInstanceBackupData readSynchronizer(XMLStreamReader reader) throws XMLStreamException {
    final long[] id = {getMandatoryLongAttribute(reader, "id")};
    final long[] structureId = {getMandatoryLongAttribute(reader, "structureId")};
    final String[] moduleKey = {null};
    final String[] parameters = {null};
    final String[] ownerKey = {null};
    final String[] ownerName = {null};
    final boolean[] autosyncEnabled = {false};
    new SectionReader("synchronizer", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        String text = reader.getElementText().toString();
        if (name.equals("moduleKey") || name.equals("key")) {
          moduleKey[0] = text;
        } else if (name.equals("ownerKey") || name.equals("user")) {
          ownerKey[0] = text;
        } else if (name.equals("ownerName")) {
          ownerName[0] = text;
        } else if (name.equals("autosyncEnabled")) {
          // Only the text "true", ignoring case, enables autosync; anything else, including an
          // absent element, leaves it false.
          autosyncEnabled[0] = "true".equalsIgnoreCase(text);
        } else if (name.equals("parameters") || name.equals("params")) {
          parameters[0] = text;
        } else {
          skipThisElement();
        }
      }
    }.read();
    return moduleKey[0] == null ? null
            : new SyncInstanceBackupData(id[0], structureId[0], moduleKey[0], ownerKey[0], ownerName[0], parameters[0], autosyncEnabled[0]);
  }

  /**
   * Reads each selected structure's history. beforeHistoriesRead and afterHistoriesRead bracket
   * the section even when reading fails.
   */
  protected void readHistories(final XMLStreamReader reader) throws XMLStreamException {
    progress("processing structure history", true, reader, "histories");
    myCallback.beforeHistoriesRead();
    try {
      new SectionReader("histories", reader) {
        protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
          if (name.equals("history") && !isStructureSkipped(reader, "structure")) {
            readHistory(reader);
          } else {
            skipThisElement();
          }
        }
      }.read();
    } finally {
      myCallback.afterHistoriesRead();
    }
  }

  /**
   * Streams a structure's history entries to the callback in batches of HISTORY_ENTRIES_PER_CALL.
   * For example, 2500 entries give calls with 1000, 1000 and then 500. The list is cleared after
   * each call, so the callback must not keep a reference to it. Unresolvable items found in any
   * entry are recorded once for the structure at the end.
   */
  private void readHistory(final XMLStreamReader reader) throws XMLStreamException {
    final long structureId = getMandatoryLongAttribute(reader, "structure");
    // History is ignored for structures that were missing from the structures section or were
    // rejected there.
    if (!myValidStructures.contains(structureId)) {
      logWarn(this + " not processing history of structure " + structureId + ", which was not found in file or wasn't read successfully");
      return;
    }
    progress("processing history for structure " + structureId, true, reader, "history", structureId);
    final List<ItemHistoryEntry> entries = new ArrayList<ItemHistoryEntry>(HISTORY_ENTRIES_PER_CALL);
    final ItemIdentitySet invalidItems = new ItemIdentitySet();
    new SectionReader("history", reader) {
      // Version of the last accepted entry, starting at 0. It is passed to readHistoryEntry so
      // each entry can refer to its predecessor; entries dropped by filterEntry do not advance it.
      int prevVersion = 0;

      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("entry")) {
          ItemHistoryEntry entry = readHistoryEntry(structureId, reader, prevVersion, invalidItems);
          entry = filterEntry(entry);
          if (entry != null) {
            prevVersion = entry.version;
            assert entry.structureId == structureId;
            entries.add(entry);
            if (entries.size() >= HISTORY_ENTRIES_PER_CALL) {
              progress("processing history for structure " + structureId, true, reader, null);
              myCallback.processHistoryEntries(structureId, entries);
              entries.clear();
            }
          }
        } else {
          skipThisElement();
        }
      }
    }.read();
    // Flushes the remainder left after the last full batch; the list may be empty when the count
    // was an exact multiple of the batch size.
    if (!entries.isEmpty()) {
      myCallback.processHistoryEntries(structureId, entries);
    }
    if (!invalidItems.isEmpty()) {
      myErrorsContainer.getInvalidHistoryItems().put(structureId, invalidItems.makeImmutable());
    }
  }

  /**
   * Subclass hook that parses one entry element. It may return null, which filterEntry treats as a
   * dropped entry.
   */
  protected abstract ItemHistoryEntry readHistoryEntry(long structureId, XMLStreamReader reader, int prevVersion, ItemIdentitySet invalidItems) throws XMLStreamException;

  /**
   * Drops a whole entry if the forest of any of its changes fails diagnostics, so a partly valid
   * entry is never applied. A null entry passes through as null.
   */
  private ItemHistoryEntry filterEntry(ItemHistoryEntry entry) {
    if (entry == null) return null;
    for (ItemHistoryChange change : entry.changes) {
      Forest forest = change.forest.getForest();
      String diagnostics = ArrayForest.getDiagnostics(forest);
      if (diagnostics != null) {
        logWarn(this + " not processing history entry " + entry.version + " of structure " + entry.structureId + " due to problems with the forest: " + diagnostics);
        return null;
      }
    }
    return entry;
  }

  /**
   * Collects structure properties into one list for the callback. Properties with a missing or
   * empty key, or with empty text, are dropped. A missing structureId attribute becomes 0 through
   * the lenient parser.
   */
  private void readStructureProperties(final XMLStreamReader reader) throws XMLStreamException {
    progress("processing structure properties", true, reader, "structure-properties");
    final List<StructurePropertyBean> properties = new ArrayList<StructurePropertyBean>();
    new SectionReader("structureProperties", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("property")) {
          CharArray key = getAttribute(reader, "key");
          if (key != null && key.length() > 0) {
            final long structureId = getLongAttribute(reader, "structureId");
            CharArray value = reader.getElementText();
            if (value != null && value.length() > 0) {
              properties.add(new StructurePropertyBean(structureId, key.toString(), value.toString()));
            }
          }
        } else {
          skipThisElement();
        }
      }
    }.read();
    myCallback.processStructureProperties(properties);
  }

  /**
   * Collects saved columns into one list for the callback. A date or number format error in a
   * column aborts the whole read as an XMLStreamException, unlike most other sections, which skip
   * bad entries.
   */
  protected void readSavedColumns(final XMLStreamReader reader) throws XMLStreamException {
    progress("processing saved columns", true, reader, "saved-columns");
    final List<SavedColumnData> savedColumns = new ArrayList<SavedColumnData>();
    new SectionReader("savedColumns", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("column")) {
          try {
            readSavedColumn(reader, myObjectMapper, savedColumns);
          } catch (ParseException e) {
            throw new XMLStreamException(e);
          }
        } else {
          skipThisElement();
        }
      }
    }.read();
    myCallback.processSavedColumns(savedColumns);
  }

  protected void readViews(final XMLStreamReader reader) throws XMLStreamException {
    progress("processing views", true, reader, "views");
    final List<ViewData> views = new ArrayList<ViewData>();
    new SectionReader("views", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("view")) {
          ViewData view = readView(reader, myObjectMapper);
          if (view != null) {
            views.add(view);
          }
        } else {
          skipThisElement();
        }
      }
    }.read();
    myCallback.processViews(views);
  }

  /**
   * id, sourceId and type are mandatory attributes. additionalData and params hold JSON objects,
   * and a null parse result throws NullPointerException through requireNonNull. The column is kept
   * only if both type and name are non-blank, and additionalData stays null when its element is
   * absent.
   */
  private void readSavedColumn(final XMLStreamReader reader, final ObjectMapper mapper, final List<SavedColumnData> savedColumns)
    throws XMLStreamException, ParseException
  {
    final SavedColumnInputParameters inputParameters = new SavedColumnInputParameters();
    long id = getMandatoryLongAttribute(reader, "id");
    String sourceId = getMandatoryAttribute(reader, "sourceId").toString();
    inputParameters.setType(getMandatoryAttribute(reader, "type").toString());
    final Ref<Map<String, Object>> additionalDataRef = new Ref<>();
    new SectionReader("column", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("name")) {
          inputParameters.setName(reader.getElementText().toString());
        } else if (name.equals("description")) {
          inputParameters.setDescription(reader.getElementText().toString());
        } else if (name.equals("additionalData")) {
          final String spec = reader.getElementText().toString();
          final Map<String, Object> additionalData = StructureUtil.fromJson(spec, Map.class, mapper);
          additionalDataRef.value = Objects.requireNonNull(additionalData);
        } else if (name.equals("params")) {
          final String spec = reader.getElementText().toString();
          final Map<String, Object> params = StructureUtil.fromJson(spec, Map.class, mapper);
          inputParameters.setParameters(Objects.requireNonNull(params));
        } else {
          skipThisElement();
        }
      }
    }.read();
    if (!StringUtils.isBlank(inputParameters.getType()) && !StringUtils.isBlank(inputParameters.getName())) {
      savedColumns.add(new SavedColumnData(id, sourceId, inputParameters, additionalDataRef.value));
    }
  }

  /**
   * Parses one view into a builder plus the subclass-parsed owner2 and permissions2. It returns
   * null, so that readViews drops the view, when the builder reports itself invalid. Problems are
   * reported as general errors with a "View <id>; " prefix.
   */
  private ViewData readView(final XMLStreamReader reader, final ObjectMapper mapper) throws XMLStreamException {
    final StructureViewBean.Builder builder = new StructureViewBean.Builder();
    final UserReference[] owner = {null};
    final List[] permissions = {null};
    final long id = getMandatoryLongAttribute(reader, "id");
    final String prefix = String.format("View %d; ", id);
    Consumer<String> errorCollector = message -> myErrorsContainer.reportProblem(prefix + message);
    // A null activity key only updates the line position and checks for cancellation; the activity
    // shown stays "views".
    progress("processing view " + id, true, reader, null);
    builder.setId(id);
    new SectionReader("view", reader) {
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
            errorCollector.accept("Cannot read owner");
            logWarn(this + " cannot read owner of view id " + id, e);
          }
        } else if (name.equals("owner2")) {
          owner[0] = readOwner2(reader);
        } else if (myReadViewPermissions && name.equals("permissions")) {
          builder.setPermissions(readPermissions(reader, errorCollector));
        } else if (myReadViewPermissions && name.equals("permissions2")) {
          permissions[0] = readPermissions2(reader);
        } else if (name.equals("spec")) {
          final String spec = reader.getElementText().toString();
          builder.setSpecification(StructureUtil.fromJson(spec, ViewSpecification.Builder.class, mapper));
        } else {
          skipThisElement();
        }
      }
    }.read();
    return builder.isValid() ? new ViewData(builder, owner[0], permissions[0]) : null;
  }

  /**
   * Maps each selected structure id to view settings parsed from JSON and passes the whole map to
   * the callback once. A repeated id keeps the last settings, and a null parse is logged and left
   * out.
   */
  protected void readViewAssociations(final XMLStreamReader reader) throws XMLStreamException {
    progress("processing view associations", true, reader, "view-associations");
    final Map<Long, ViewSettings.Builder> viewSettings = new HashMap<Long, ViewSettings.Builder>();
    new SectionReader("viewAssociations", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("structure")) {
          final long id = getMandatoryLongAttribute(reader, "id");
          if (!isStructureSkipped(id)) {
            final String json = reader.getElementText().toString();
            final ViewSettings.Builder builder = StructureUtil.fromJson(json, ViewSettings.Builder.class, myObjectMapper);
            if (builder != null) {
              viewSettings.put(id, builder);
            } else {
              logWarn("cannot read view settings for structure " + id);
            }
            // The element's text has already been consumed, so the method returns here. Skipped
            // structures and unrelated elements fall through to skipThisElement.
            return;
          }
        }
        skipThisElement();
      }
    }.read();
    myCallback.processViewSettings(viewSettings);
  }

  /**
   * Streams favorites as a user-to-structure-ids map, flushed once the total id count since the
   * last flush reaches FAVORITE_ENTRIES_PER_CALL. For example, users with 6000 and 5000 ids make
   * 11000, so both are sent together. The map is cleared after each call, so the callback must not
   * keep it.
   */
  protected void readFavorites(final XMLStreamReader reader) throws XMLStreamException {
    progress("processing favorites", true, reader, "favorites");
    new SectionReader("favorites", reader) {
      // Number of structure ids in favoriteMap since the last flush, not the number of users.
      int favCount;
      Map<String, LongList> favoriteMap = new HashMap<String, LongList>();

      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("user")) {
          String userKey = getMandatoryAttribute(reader, "name").toString();
          if (myUsersAsUserNames) userKey = StructureUtil.migrateUserNameToUserKey(userKey);
          LongList userFavorites = readUserFavorites(reader);
          // Users whose list is empty after skipping unselected structures are left out of the map
          // entirely.
          if (userFavorites.isEmpty())
            return;
          favCount += userFavorites.size();
          favoriteMap.put(userKey, userFavorites);
          if (favCount >= FAVORITE_ENTRIES_PER_CALL) {
            myCallback.processFavorites(favoriteMap);
            favCount = 0;
            favoriteMap.clear();
          }
        } else {
          skipThisElement();
        }
      }

      // Sends the remainder that stayed below the batch threshold when the section ends.
      protected void finish(XMLStreamReader reader) throws XMLStreamException {
        if (!favoriteMap.isEmpty()) {
          myCallback.processFavorites(favoriteMap);
        }
      }
    }.read();
  }

  /**
   * Collects the ids of the selected structures a user has marked as favorites, silently dropping
   * unselected ones.
   */
  private LongList readUserFavorites(XMLStreamReader reader) throws XMLStreamException {
    final LongArray favs = new LongArray();
    new SectionReader("user", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("structure")) {
          final long id = getMandatoryLongAttribute(reader, "id");
          if (isStructureSkipped(id))
            return;
          favs.add(id);
        } else {
          skipThisElement();
        }
      }
    }.read();
    // Sorts in ascending order and removes duplicates, so [5, 3, 5] becomes [3, 5].
    favs.sortUnique();
    return favs;
  }

  protected abstract void readPerspectives(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readStructureItemProperties(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readConfiguration(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readAttributeSettings(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readDarkFeatures(XMLStreamReader reader) throws XMLStreamException;

  /**
   * Subclass hook for the extensions section, which is read regardless of flags;
   * mySelectedExtensionKeys and isExtensionSkipped are there for deciding which extension keys to
   * keep.
   */
  protected abstract void readExtensions(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readNotes(XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readStructureFields(final XMLStreamReader reader) throws XMLStreamException;

  protected abstract void readGenericItemHistory(final XMLStreamReader reader) throws XMLStreamException;

  /**
   * Result of reading one structure element, passed to the callback. The version must be
   * non-negative, which the constructor enforces.
   */
  public static class StructureData {
    final StructureBean structureBean;
    final UserReference owner; // maybe null if owner2 is not parsed
    final List<EntityPermission> permissions; // maybe null if permissions2 is not parsed
    final ItemForest forest;
    final int version; // version >= 0
    final ManualAdjustments manualAdjustments;

    public StructureData(StructureBean structureBean, UserReference owner, List<EntityPermission> permissions, ItemForest forest, int version, ManualAdjustments manualAdjustments) {
      // Throws when no forest element set the version, since the reader's default is -1.
      if (version < 0)
        throw new IllegalArgumentException();
      this.structureBean = structureBean;
      this.owner = owner;
      this.permissions = permissions;
      this.forest = forest;
      this.version = version;
      this.manualAdjustments = manualAdjustments;
    }
  }

  /**
   * Result of reading one view element; owner and permissions from owner2 and permissions2 are
   * kept beside the builder, which holds the rest.
   */
  public static class ViewData {
    @NotNull
    final StructureViewBean.Builder builder;

    @Nullable
    final UserReference owner; // maybe null if owner2 is not parsed

    @Nullable
    final List<EntityPermission> permissions; // maybe null if permissions2 is not parsed

    public ViewData(@NotNull StructureViewBean.Builder builder, @Nullable UserReference owner, @Nullable List<EntityPermission> permissions) {
      this.builder = builder;
      this.owner = owner;
      this.permissions = permissions;
    }
  }

  public static class StructurePropertyBean {
    public final long structureId;
    public final String key;
    public final String value;

    public StructurePropertyBean(long structureId, String key, String value) {
      this.structureId = structureId;
      this.key = key;
      this.value = value;
    }
  }

  public static class StructureItemPropertyBean {
    public final long structureId;
    public final ItemIdentity itemId;
    public final String fieldName;
    public final String value;

    public StructureItemPropertyBean(long structureId, ItemIdentity itemId, String fieldName, String value) {
      this.structureId = structureId;
      this.itemId = itemId;
      this.fieldName = fieldName;
      this.value = value;
    }
  }

  /**
   * One history entry as passed to processHistoryEntries; prevVersion is the version of the entry
   * accepted just before it for the same structure, or 0 for the first.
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

  public static class ItemHistoryChange {
    public final HistoryEntry.Operation operation;
    public final ItemForest forest;
    public final ItemForest pathFrom; // optional
    public final ItemForest afterFrom; // optional
    public final ItemForest pathTo; // optional
    public final ItemForest afterTo; // optional
    public final int direction;
    public final ItemForest originalRows;

    public ItemHistoryChange(HistoryEntry.Operation operation, ItemForest forest, ItemForest pathFrom, ItemForest afterFrom, ItemForest pathTo, ItemForest afterTo, int direction, ItemForest originalRows) {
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

  /**
   * Thrown by progress() when the user cancels and caught in read(). It extends RuntimeException
   * so it can pass through the SectionReader callbacks without being declared.
   */
  private static class Cancelled extends RuntimeException {
    /**
     * Returning this without capturing a stack trace makes the exception cheap to throw; the trace
     * is never needed, because read() only logs the cancellation.
     */
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
  }

  public static class ProjectReference {
    public final long projectId;
    public final String key;
    public final String name;

    public ProjectReference(long projectId, String key, String name) {
      this.projectId = projectId;
      this.key = key;
      this.name = name;
    }

    @Override
    public String toString() {
      return "ProjectReference{" +
        "projectId=" + projectId +
        ", key='" + key + '\'' +
        ", name='" + name + '\'' +
        '}';
    }
  }

  public static class RoleReference {
    public final long roleId;
    public final String name;

    public RoleReference(long roleId, String name) {
      this.roleId = roleId;
      this.name = name;
    }

    @Override
    public String toString() {
      return "RoleReference{" +
        "roleId=" + roleId +
        ", name='" + name + '\'' +
        '}';
    }
  }

  public static class UserReference {
    public final String key;
    public final String name;

    public UserReference(String key, String name) {
      this.key = key;
      this.name = name;
    }

    @Override
    public String toString() {
      return "UserReference{" +
        "key='" + key + '\'' +
        ", name='" + name + '\'' +
        '}';
    }
  }

  public static class ConfigurationBean {
    @Nullable
    public final EnabledProjects enabledProjects;

    @NotNull
    public final List<PluginPermission> permissions;

    public ConfigurationBean(@Nullable EnabledProjects enabledProjects, @NotNull List<PluginPermission> permissions) {
      this.enabledProjects = enabledProjects;
      this.permissions = permissions;
    }
  }

  public static class EnabledProjects {
    @Nullable
    public final Boolean all;

    @NotNull
    public final List<ProjectReference> projects;

    public EnabledProjects(@Nullable Boolean all, @NotNull List<ProjectReference> projects) {
      this.all = all;
      this.projects = projects;
    }
  }

  /**
   * A permission subject as read from the backup. Each factory fills exactly one kind: anyone, a
   * user, a group, or a project role pair; the other fields stay null.
   */
  public static class SubjectReference {
    public static final SubjectReference ANYONE = new SubjectReference(true, null, null, null, null);

    public final boolean anyone;
    public final UserReference user;
    public final String group;
    public final ProjectReference project;
    public final RoleReference role;

    public SubjectReference(boolean anyone, UserReference user, String group, ProjectReference project, RoleReference role) {
      this.anyone = anyone;
      this.user = user;
      this.group = group;
      this.project = project;
      this.role = role;
    }

    public static SubjectReference user(UserReference user) {
      return new SubjectReference(false, user, null, null, null);
    }

    public static SubjectReference group(String groupName) {
      return new SubjectReference(false, null, groupName, null, null);
    }

    public static SubjectReference role(ProjectReference project, RoleReference role) {
      return new SubjectReference(false, null, null, project, role);
    }
  }

  /**
   * Either a level given to a subject, from setLevel, or a reference to another structure whose
   * permissions apply, from applyStructure; the fields of the other form stay null.
   */
  public static class EntityPermission {
    public final Integer level;
    public final SubjectReference subject;
    public final Long applyStructureId;

    public EntityPermission(Integer level, SubjectReference subject, Long applyStructureId) {
      this.level = level;
      this.subject = subject;
      this.applyStructureId = applyStructureId;
    }

    public static EntityPermission setLevel(Integer level, SubjectReference subject) {
      return new EntityPermission(level, subject, null);
    }

    public static EntityPermission applyStructure(Long structureId) {
      return new EntityPermission(null, null, structureId);
    }
  }

  public static class PluginPermission {
    @NotNull
    public final String name;

    @Nullable
    public final Boolean enabledForAnyone;

    @NotNull
    public final List<SubjectReference> subjects;

    public PluginPermission(@NotNull String name, @Nullable Boolean enabledForAnyone, @NotNull List<SubjectReference> subjects) {
      this.name = name;
      this.enabledForAnyone = enabledForAnyone;
      this.subjects = subjects;
    }
  }

  public static class SavedColumnData {
    public final long id;
    public final String sourceId;
    public final SavedColumnInputParameters inputParameters;
    public final Map<String, Object> additionalData;

    public SavedColumnData(final long id, final String sourceId, final SavedColumnInputParameters inputParameters, final Map<String, Object> additionalData) {
      this.id = id;
      this.sourceId = sourceId;
      this.inputParameters = inputParameters;
      this.additionalData = additionalData;
    }
  }

  /**
   * Raw synchronizer data from the backup, with the structure it belongs to and its parameters
   * kept as the stored text.
   */
  public static class SyncInstanceBackupData {
    public final long instanceId;
    public final long structureId;
    public final String moduleKey;
    public final UserReference userReference;
    public final String parameters;
    public final boolean autosyncEnabled;

    public SyncInstanceBackupData(long instanceId, long structureId, String moduleKey, String ownerKey, String ownerName, String parameters, boolean autosyncEnabled) {
      this.instanceId = instanceId;
      this.structureId = structureId;
      this.moduleKey = moduleKey;
      // A UserReference is always created, even when both the owner key and the owner name are
      // null.
      this.userReference = new UserReference(ownerKey, ownerName);
      this.parameters = parameters;
      this.autosyncEnabled = autosyncEnabled;
    }

    @Override
    public String toString() {
      return "SyncInstanceBackupData{" +
              "instanceId=" + instanceId +
              ", structureId=" + structureId +
              ", moduleKey='" + moduleKey + '\'' +
              ", userReference=" + userReference +
              ", parameters='" + parameters + '\'' +
              ", autosyncEnabled=" + autosyncEnabled +
              '}';
    }
  }
}
