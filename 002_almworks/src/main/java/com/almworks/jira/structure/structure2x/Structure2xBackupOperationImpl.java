/*
 * Writes the whole content of a Structure 2.x database into one XML backup file, which can be
 * wrapped as the single entry of a zip archive. Callers set the target with setFile, setUseZip and
 * setBackupHistory, then call backup(). backup() starts the database, checks the schema, and
 * streams properties, structures with forests, optional history, synchronizers, favorites, views,
 * view associations and perspectives under one structure-backup root. Each section is loaded by
 * its own execute call on the database manager. Issue keys and summaries come from one issue cache
 * shared by all forest writes, and a failed run deletes its partial file.
 */
package com.almworks.jira.structure.structure2x;

import com.almworks.jira.structure.services.SynchronizerDefinition;
import com.almworks.integers.IntList;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.backup.BackupOperation;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.backup.BackupIssueCache;
import com.almworks.jira.structure.maintenance.StructureMaintenanceManager;
import com.almworks.jira.structure.structure.StructureBean;
import com.almworks.jira.structure.structure2x.history.Structure2xHistoryEntry;
import com.almworks.jira.structure.structure2x.history.Structure2xHistoryEntryVisitor;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.DatatypeConverter;

import javolution.xml.stream.XMLOutputFactory;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamWriter;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Of the setters, only the file, zip and history settings affect backup() and getFinalFile(); the
 * rest just return this so calls can still be chained.
 */
public class Structure2xBackupOperationImpl implements BackupOperation {
  private static final Logger logger = LoggerFactory.getLogger(Structure2xBackupOperationImpl.class);
  /**
   * Shared static formatter for the meta date, using the JVM default time zone and US locale
   * digits.
   */
  private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  private final StructurePluginHelper myHelper;
  private final Structure2xDatabaseManager myDatabaseManager;
  private final BackupIssueCache myIssueCache;

  /**
   * Reused for every history entry timestamp instead of allocating a calendar per entry.
   */
  private final Calendar myCalendar = new GregorianCalendar();
  private File myFile;
  private boolean myUseZip;
  private boolean myBackupHistory;
  /**
   * Set only after every section has been written and the writer closed, so it names a complete
   * backup file.
   */
  private File myFinalFile;

  public Structure2xBackupOperationImpl(IssueManager issueManager, StructurePluginHelper helper, Structure2xDatabaseManager databaseManager) {
    myHelper = helper;
    myDatabaseManager = databaseManager;
    // Built per operation, so repeated lookups of the same issue during one backup share one
    // cache.
    myIssueCache = new BackupIssueCache(issueManager);
  }

  @NotNull
  public BackupOperation setFile(@NotNull File file) {
    // The annotation does not stop a null at runtime, so it is rejected explicitly here.
    if (file == null)
      throw new IllegalArgumentException("null file");
    // Relative paths are refused up front; prepareFile checks again before writing.
    if (!file.isAbsolute())
      throw new IllegalArgumentException("cannot use relative files");
    myFile = file;
    return this;
  }

  @NotNull
  public BackupOperation setUseZip(boolean useZip) {
    myUseZip = useZip;
    return this;
  }

  @NotNull
  public BackupOperation setBackupHistory(boolean backupHistory) {
    myBackupHistory = backupHistory;
    return this;
  }

  /*
   * The 2.x database is backed up whole (all structures, views, favorites, perspectives and properties; no extensions'
   * data, no generic item history): the choices below, of the current backup, don't apply to it.
   */

  @NotNull
  public BackupOperation setBackupGenericItemHistory(boolean backupGenericItemHistory) {
    return this;
  }

  @NotNull
  public BackupOperation setBackupFavorites(boolean backupFavorites) {
    return this;
  }

  @NotNull
  public BackupOperation setBackupPerspectives(boolean backupPerspectives) {
    return this;
  }

  @NotNull
  public BackupOperation setBackupAppConfiguration(boolean backupAppConfiguration) {
    return this;
  }

  @NotNull
  public BackupOperation setBackupStructureIds(@Nullable LongIterable structureIds) {
    return this;
  }

  @NotNull
  public BackupOperation setBackupViewIds(@Nullable LongIterable viewIds) {
    return this;
  }

  @NotNull
  public BackupOperation setBackupExtensions(@Nullable Set<String> extensionKeys) {
    return this;
  }

  @NotNull
  public File getFinalFile() {
    // Before a successful backup this returns the computed target, so callers can learn the final
    // name in advance.
    return myFinalFile != null ? myFinalFile : getTargetFile();
  }

  private File getTargetFile() {
    File file = myFile;
    if (file == null)
      throw new IllegalStateException("backup file not set");
    String name = file.getName();
    // An extension is added only when the name has no dot at all: "/tmp/backup" with zip on
    // becomes "/tmp/backup.zip", while "/tmp/backup.v1" is kept unchanged even with zip on.
    if (name.indexOf('.') < 0)
      file = new File(file.getPath() + (myUseZip ? ".zip" : ".xml"));
    return file;
  }

  @NotNull
  public Structure2xBackupOperationImpl backup() throws IOException, Structure2xDatabaseException {
    try {
      // stopDatabase in the finally block runs even when startup, the schema check or the write
      // fails.
      myDatabaseManager.startDatabase();
      checkDatabase();
      backupDatabase();
    } finally {
      myDatabaseManager.stopDatabase();
    }
    return this;
  }

  private void checkDatabase() throws Structure2xDatabaseException {
    Boolean schema28 = myDatabaseManager.execute(new StructureBackendOperation<Boolean>() {
      public Boolean operation(StructureBackend backend) throws DataAccessException {
        return backend.isSchema28Present();
      }
    });
    // Both a null and a false answer count as a database that is too old to back up.
    if (!Boolean.TRUE.equals(schema28))
      throw new Structure2xDatabaseTooOldException();
  }

  @NotNull
  private Structure2xBackupOperationImpl backupDatabase() throws IOException, Structure2xDatabaseException {
    // Parent directories created here are not removed if the backup later fails.
    File file = prepareFile();
    boolean success = false;
    try {
      try (
        FileOutputStream fos = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        OutputStream out = (myUseZip) ? createZipStream(bos, file) : bos) {
        XMLStreamWriter writer = getOutputFactory().createXMLStreamWriter(out, "UTF-8");
        beginBackup(writer);
        writeProps(writer);
        // Structures are written before history because history needs the forest version of each
        // structure collected while structures are written.
        writeStructuresAndHistory(writer);
        writeSynchronizers(writer);
        writeFavorites(writer);
        writeViews(writer); 
        writeViewAssociations(writer);
        writePerspectives(writer);
        endBackup(writer);
        // The writer is closed inside the try block, before the streams, so its buffered XML
        // reaches them before they close.
        writer.close();
        // success becomes true only after every section is written; any earlier exit leaves it
        // false, and the finally block deletes the file.
        myFinalFile = file;
        success = true;
      }
    } catch (IOException e) {
      logger.error("cannot backup structure", e);
      throw e;
    } catch (XMLStreamException e) {
      logger.error("cannot backup structure", e);
      // XML errors are wrapped, so callers see only IOException or the database exceptions.
      throw new IOException(e);
    } catch (DataAccessException e) {
      logger.error("cannot create backup, database problem", e);
      throw e;
    } finally {
      // Runs for every failure, including unchecked exceptions that no catch above handles, so no
      // partial backup file is left behind.
      if (!success)
        file.delete();
    }
    return this;
  }

  private void writeViewAssociations(XMLStreamWriter writer) throws XMLStreamException, Structure2xDatabaseException {
    Map<Long, String> viewAssociations = myDatabaseManager.execute(new StructureBackendOperation<Map<Long, String>>() {
      public Map<Long, String> operation(StructureBackend backend) throws DataAccessException {
        return backend.loadAssociationMapEncoded();
      }
    });
    writer.writeStartElement("viewAssociations");
    for (Map.Entry<Long, String> e : viewAssociations.entrySet()) {
      String association = e.getValue();
      // Structures whose encoded association is null get no element; the id attribute holds the
      // map key.
      if (association == null)
        continue;
      writer.writeStartElement("structure");
      writer.writeAttribute("id", e.getKey() + "");
      writer.writeCharacters(association);
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writeViews(XMLStreamWriter writer) throws XMLStreamException, Structure2xDatabaseException {
    List<StructureViewBean.Builder> views = myDatabaseManager.execute(new StructureBackendOperation<List<StructureViewBean.Builder>>() {
      public List<StructureViewBean.Builder> operation(StructureBackend backend) throws DataAccessException {
        return backend.loadViews();
      }
    });
    // One mapper is reused to serialize every view specification.
    ObjectMapper mapper = new ObjectMapper();
    writer.writeStartElement("views");
    for (StructureViewBean.Builder view : views) {
      writer.writeStartElement("view");
      writer.writeAttribute("id", view.getId() + "");
      writeElementText(writer, "name", view.getName());
      writeElementText(writer, "description", view.getDescription());
      writeOwner(writer, view.getOwner());
      writePermissions(writer, view.getPermissions());
      writeElementText(writer, "spec", StructureUtil.toJson(view.getSpecification(), mapper));
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writePerspectives(XMLStreamWriter writer) throws XMLStreamException, Structure2xDatabaseException {
    List<StructureBackend.S2xPerspectiveBean> perspectives = myDatabaseManager.execute(new StructureBackendOperation<List<StructureBackend.S2xPerspectiveBean>>() {
      public List<StructureBackend.S2xPerspectiveBean> operation(StructureBackend backend) throws DataAccessException {
        return backend.loadAllPerspectives();
      }
    });
    writer.writeStartElement("perspectives");
    for (StructureBackend.S2xPerspectiveBean perspective : perspectives) {
      // Perspectives that report themselves invalid are left out of the backup.
      if (!perspective.isValid())
        continue;
      writer.writeStartElement("perspective");
      writer.writeAttribute("id", String.valueOf(perspective.getId()));
      writer.writeAttribute("structure", String.valueOf(perspective.getStructureId()));
      writer.writeCharacters(perspective.getSpec());
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private static XMLOutputFactory getOutputFactory() {
    XMLOutputFactory factory = XMLOutputFactory.newInstance();
    // Indents nested elements by two spaces, which only affects readability of the output.
    factory.setProperty("javolution.xml.stream.indentation", "  ");
    return factory;
  }

  private OutputStream createZipStream(OutputStream bos, File file) throws IOException {
    ZipOutputStream zip = new ZipOutputStream(bos);
    String name = file.getName();
    // The entry name follows the file name, case-insensitively: "Backup.ZIP" gives "Backup.xml",
    // and "backup.dat" gives "backup.dat.xml".
    if (name.toLowerCase(Locale.US).endsWith(".zip")) {
      name = name.substring(0, name.length() - 4) + ".xml";
    } else {
      name = name + ".xml";
    }
    // The entry is opened before the stream is returned, so all XML written afterwards lands in
    // this one entry.
    zip.putNextEntry(new ZipEntry(name));
    return zip;
  }

  private void endBackup(XMLStreamWriter writer) throws XMLStreamException {
    // Closes the structure-backup root element opened in beginBackup.
    writer.writeEndElement();
    writer.writeEndDocument();
  }

  private void beginBackup(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartDocument("UTF-8", "1.0");
    writer.writeStartElement("structure-backup");
    // The format version is written on the root element, and the meta block follows as its first
    // child.
    writer.writeAttribute("version", "2.3");
    writeMeta(writer);
  }

  private void writeSynchronizers(XMLStreamWriter writer) throws XMLStreamException, Structure2xDatabaseException {
    Map<Long, SynchronizerDefinition> syncs = myDatabaseManager.execute(new StructureBackendOperation<Map<Long, SynchronizerDefinition>>() {
      public Map<Long, SynchronizerDefinition> operation(StructureBackend backend) throws DataAccessException {
        return backend.loadSynchronizers();
      }
    });
    writer.writeStartElement("synchronizers");
    for (Map.Entry<Long, SynchronizerDefinition> e : syncs.entrySet()) {
      writer.writeStartElement("synchronizer");
      writer.writeAttribute("id", "" + e.getKey());
      writeSynchronizer(writer, e.getValue());
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writeSynchronizer(XMLStreamWriter writer, SynchronizerDefinition def) throws XMLStreamException {
    // Written as an attribute of the synchronizer element the caller just opened, so it must come
    // before any child element.
    writer.writeAttribute("structureId", "" + def.getStructureId());
    writeElementText(writer, "key", def.getModuleKey());
    writeElementText(writer, "user", def.getUserKey());
    writeElementText(writer, "autosyncEnabled", String.valueOf(def.isAutosyncEnabled()));
    byte[] parameters = def.getParameters();
    if (parameters != null) {
      try {
        // Binary parameters are Base64-encoded to fit in XML text; if encoding fails, the error is
        // logged, params is omitted and the backup continues.
        writeElementText(writer, "params", new String(Base64.encodeBase64(parameters), CommonUtil.UTF8));
      } catch (Exception e) {
        logger.error("cannot write parameters for synchronizer " + def.getInstanceId(), e);
      }
    }
  }

  private void writeStructuresAndHistory(XMLStreamWriter writer) throws XMLStreamException, Structure2xDatabaseException {
    Map<Long, Integer> versionMap = writeStructures(writer);
    // History is written only when requested; checkHistoryUpgrade currently always agrees, so the
    // flag alone decides.
    if (myBackupHistory && checkHistoryUpgrade()) {
      writeHistory(writer, versionMap);
    }
  }

  private boolean checkHistoryUpgrade() {
    return true;
  }

  private Map<Long, Integer> writeStructures(XMLStreamWriter writer) throws XMLStreamException, Structure2xDatabaseException {
    // todo this may load a lot of memory if database is big
    List<StructureBackend.FullStructureData> structures = myDatabaseManager.execute(new StructureBackendOperation<List<StructureBackend.FullStructureData>>() {
      public List<StructureBackend.FullStructureData> operation(StructureBackend backend) throws DataAccessException {
        return backend.loadStructures();
      }
    });
    // Maps structure id to its forest version. Only structures that have a forest get an entry, so
    // only they get history.
    Map<Long, Integer> versionMap = new HashMap<>(structures.size());
    writer.writeStartElement("structures");
    for (StructureBackend.FullStructureData structure : structures) {
      Long id = structure.structure.getId();
      // Structures without an id are skipped entirely, with neither a structure element nor
      // history.
      if (id == null)
        continue;
      writer.writeStartElement("structure");
      writer.writeAttribute("id", "" + id);
      writeStructureParameters(writer, structure.structure);
      writeStoredForest(writer, structure.forest);
      if (structure.forest != null)
        versionMap.put(id, structure.forest.getVersion());
      writer.writeEndElement();
    }
    writer.writeEndElement();
    return versionMap;
  }

  private void writeStructureParameters(XMLStreamWriter writer, StructureBean structure) throws XMLStreamException {
    writeElementText(writer, "name", structure.getName());
    writeElementText(writer, "description", structure.getDescription());
    writeOwner(writer, structure.getOwner());
    writePermissions(writer, structure.getPermissions());
    // These flags are written only when true, so a missing element means false.
    if (structure.isEditRequiresParentIssuePermission()) 
      writeElementText(writer, "requireEditOnParent", "true");
    if (structure.isArchived()) 
      writeElementText(writer, "archived", "true");
  }

  private void writeOwner(XMLStreamWriter writer, PermissionSubject owner) throws XMLStreamException {
    // A null owner produces no owner element.
    if(owner != null)
      writeElementText(writer, "owner", owner.toEncodedString());
  }

  private void writePermissions(XMLStreamWriter writer, List<PermissionRule> permissions) throws XMLStreamException {
    writer.writeStartElement("permissions");
    // The list itself must be non-null; null rules inside it are skipped by writePermissionRule.
    for (PermissionRule permission : permissions)
      writePermissionRule(writer, permission);
    writer.writeEndElement();
  }

  private void writePermissionRule(XMLStreamWriter writer, PermissionRule permission) throws XMLStreamException {
    if(permission == null)
      return;
    writeElementText(writer, "rule", permission.toEncodedString());
  }

  private void writeElementText(XMLStreamWriter writer, String element, String text) throws XMLStreamException {
    // A null or empty text yields no element at all, so an empty value and a missing value look
    // the same in the backup.
    if (text == null || text.length() <= 0 || element == null || element.length() <= 0)
      return;
    writer.writeStartElement(element);
    writer.writeCharacters(text);
    writer.writeEndElement();
  }

  private void writeProps(XMLStreamWriter writer) throws XMLStreamException, Structure2xDatabaseException {
    Map<String, String> properties =
      myDatabaseManager.execute(new StructureBackendOperation<Map<String, String>>() {
        public Map<String, String> operation(StructureBackend backend) throws DataAccessException {
          return backend.getProperties();
        }
      });
    // The backend map is copied so that removing a key does not change the map the backend
    // returned.
    properties = new HashMap<>(properties);
    // the scheduled next maintenance run time is not exported
    properties.remove(StructureMaintenanceManager.SCHEDULED_NEXT_RUN_TIME);

    Map<String, String> large =
      myDatabaseManager.execute(new StructureBackendOperation<Map<String, String>>() {
        public Map<String, String> operation(StructureBackend backend) throws DataAccessException {
          return backend.getLargeProperties();
        }
      });
    writer.writeStartElement("properties");
    // Ordinary properties come first, then large ones, which are distinguished only by the
    // large="true" attribute.
    writePropertyMap(writer, properties, false);
    writePropertyMap(writer, large, true);
    writer.writeEndElement();
  }

  private void writePropertyMap(XMLStreamWriter writer, Map<String, String> properties, boolean large)
    throws XMLStreamException
  {
    for (Map.Entry<String, String> e : properties.entrySet()) {
      writer.writeStartElement("property");
      writer.writeAttribute("name", e.getKey());
      if (large)
        writer.writeAttribute("large", "true");
      writer.writeCharacters(e.getValue());
      writer.writeEndElement();
    }
  }

  private void writeStoredForest(XMLStreamWriter writer, StoredForest2x forest) throws XMLStreamException {
    if (forest == null)
      return;
    writer.writeStartElement("forest");
    writer.writeAttribute("version", "" + forest.getVersion());
    writeForest(writer, forest.getForest());
    writer.writeEndElement();
  }

  private void writeForest(XMLStreamWriter writer, Structure2xForest forest) throws XMLStreamException {
    // -1 means no issue element is open yet.
    int currentDepth = -1;
    LongList ids = forest.getIssues();
    IntList depths = forest.getDepths();
    // we do not export ranking at this moment
    int n = ids.size();
    for (int i = 0; i < n; i++) {
      long issueId = ids.get(i);
      int depth = depths.get(i);
      // Closes the open elements at this depth and deeper. For depths [0,1,1,0] with issues
      // A,B,C,D: A opens; B opens inside A; C closes B, then opens; D closes C and A, then opens;
      // the final loop closes D, giving A(B,C), D.
      for (int j = depth; j <= currentDepth; j++)
        writer.writeEndElement();
      currentDepth = depth;
      writer.writeStartElement("issue");
      // Attributes must follow writeStartElement directly, so the id is written before any key or
      // summary child.
      writeIssue(writer, issueId);
    }
    // Closes the currentDepth+1 elements still open, which is none for an empty forest.
    while (currentDepth-- > -1)
      writer.writeEndElement();
  }

  private void writeIssue(XMLStreamWriter writer, long issueId) throws XMLStreamException {
    writer.writeAttribute("id", String.valueOf(issueId));
    String key = null;
    String summary = null;
    try {
      // The id attribute is already written, so a failed lookup only loses the key and summary
      // children.
      Issue issue = myIssueCache.getIssue(issueId);
      if (issue != null) {
        key = issue.getKey();
        summary = issue.getSummary();
      }
    } catch (Exception e) {
      logger.warn("cannot backup data for issue " + issueId + ": " + e);
      // One unreadable issue is logged and skipped rather than aborting the whole backup.
      return;
    }
    if (key != null)
      writeElementText(writer, "key", key);
    if (summary != null)
      writeElementText(writer, "summary", summary);
  }

  private void writeMeta(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartElement("meta");
    writeElementText(writer, "date", FORMAT.format(new Date()));
    writer.writeStartElement("by");
    ApplicationUser user = myHelper.getUser();
    // Backups run without a current user are attributed to "system".
    writer.writeCharacters(user == null ? "system" : StructureUtil.getUserKey(user));
    writer.writeEndElement();
    writer.writeEndElement();
  }

  private void writeFavorites(XMLStreamWriter writer) throws XMLStreamException, Structure2xDatabaseException {
    // The backend callback cannot throw the checked XMLStreamException, so the writer stores it
    // for rethrowing after the read.
    final FavoriteWriter favoriteWriter = new FavoriteWriter(writer);
    writer.writeStartElement("favorites");
    myDatabaseManager.execute(new StructureBackendOperation<Void>() {
      public Void operation(StructureBackend backend) throws DataAccessException {
        backend.readAllFavorites(favoriteWriter);
        return null;
      }
    });
    // Rethrown after the backend read returns; the whole backup then fails and its file is
    // deleted.
    if (favoriteWriter.myException != null)
      throw favoriteWriter.myException;
    writer.writeEndElement();
  }

  private void writeHistory(final XMLStreamWriter writer, Map<Long, Integer> versionMap) throws XMLStreamException, Structure2xDatabaseException {
    // A one-element array lets the anonymous visitor record an exception for the enclosing method.
    final XMLStreamException[] thrown = {null};
    final Structure2xHistoryEntryVisitor visitor = new Structure2xHistoryEntryVisitor() {
      public boolean visit(Structure2xHistoryEntry entry) {
        try {
          writeHistoryEntry(writer, entry);
          return true;
        } catch (XMLStreamException e) {
          thrown[0] = e;
          // Returns false instead of true after a write error; the stored exception is rethrown
          // once the query returns.
          return false;
        }
      }
    };
    writer.writeStartElement("histories");
    for (Map.Entry<Long, Integer> e : versionMap.entrySet()) {
      final long structureId = e.getKey();
      final int fversion = e.getValue();
      assert structureId > 0 && fversion > 0;
      writer.writeStartElement("history");
      writer.writeAttribute("structure", String.valueOf(structureId));
      myDatabaseManager.execute(new StructureBackendOperation<Void>() {
        public Void operation(StructureBackend backend) throws DataAccessException {
          // Queries history from version 0 up to the structure's forest version recorded in
          // versionMap.
          backend.queryVersions(structureId, 0, fversion, false, visitor);
          return null;
        }
      });
      // Checked after each structure, so the first XML failure stops the loop before the next
      // history element.
      if (thrown[0] != null) throw thrown[0];
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writeHistoryEntry(final XMLStreamWriter writer, Structure2xHistoryEntry entry) throws XMLStreamException {
    writer.writeStartElement("entry");
    writer.writeAttribute("version", String.valueOf(entry.version));
    // The timestamp is in milliseconds; printDateTime renders it as an ISO 8601 date-time with the
    // calendar's zone offset.
    myCalendar.setTimeInMillis(entry.timestamp);
    writeElementText(writer, "timestamp", DatatypeConverter.printDateTime(myCalendar));
    if (entry.userKey != null)
      writeElementText(writer, "username", entry.userKey);
    // Zero means no synchronizer was involved, so the element is omitted.
    if (entry.synchronizer != 0)
      writeElementText(writer, "synchronizer", String.valueOf(entry.synchronizer));
    writeElementText(writer, "operation", entry.type.getExternalName());
    writer.writeStartElement("forest");
    writeForest(writer, entry.forest);
    writer.writeEndElement();
    // Source path and preceding sibling come first, then the destination pair, each tagged with a
    // type attribute.
    writeIssues(writer, entry.pathFrom, "parentPath", "type", "source");
    writeIssue(writer, entry.afterFrom, "precedingSibling", "type", "source");
    writeIssues(writer, entry.pathTo, "parentPath", "type", "destination");
    writeIssue(writer, entry.afterTo, "precedingSibling", "type", "destination");
    if (entry.moveDirection != 0)
      writeElementText(writer, "moveDirection", String.valueOf(entry.moveDirection));
    writer.writeEndElement();
  }

  private void writeIssues(XMLStreamWriter writer, LongList issues, String name, String attr, String value)
    throws XMLStreamException
  {
    // A null or empty path writes nothing, not even an empty wrapper element.
    if (issues == null || issues.isEmpty())
      return;
    writer.writeStartElement(name);
    if (attr != null && value != null)
      writer.writeAttribute(attr, value);
    for (LongIterator li : issues) {
      writer.writeStartElement("issue");
      writeIssue(writer, li.value());
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writeIssue(XMLStreamWriter writer, long issue, String name, String attr, String value)
    throws XMLStreamException
  {
    // Non-positive ids mean no issue, so no element is written.
    if (issue <= 0)
      return;
    writer.writeStartElement(name);
    if (attr != null && value != null)
      writer.writeAttribute(attr, value);
    writer.writeStartElement("issue");
    // Delegates to the id-only overload, which adds the id attribute and the key and summary
    // children.
    writeIssue(writer, issue);
    writer.writeEndElement();
    writer.writeEndElement();
  }

  private File prepareFile() throws IOException {
    File file = getTargetFile();
    if (!file.isAbsolute())
      throw new IOException("cannot backup to a non-absolute path");
    File dir = file.getParentFile();
    // Missing parent directories are created; an existing non-directory at that path is an error.
    if (!dir.exists()) {
      if (!dir.mkdirs())
        throw new IOException("cannot create directory " + dir);
    } else if (!dir.isDirectory()) {
      throw new IOException(dir + " is not a directory");
    }
    return file;
  }

  /**
   * Adapts the backend's favorites callback to XML: for each user, one user element listing their
   * favorite structure ids.
   */
  private static class FavoriteWriter implements StructureBackend.FavoriteReadCallback {
    private XMLStreamException myException;
    private final XMLStreamWriter myWriter;

    public FavoriteWriter(XMLStreamWriter writer) {
      myWriter = writer;
    }

    public boolean process(String userKey, LongList favorites) {
      // After a failure, any further callback is refused; the assert flags a backend that kept
      // calling after being told false.
      if (myException != null) {
        assert false;
        return false;
      }
      try {
        myWriter.writeStartElement("user");
        // The user key goes into the name attribute, and each favorite becomes an empty structure
        // element carrying its id.
        myWriter.writeAttribute("name", userKey);
        for (LongIterator li : favorites) {
          myWriter.writeStartElement("structure");
          myWriter.writeAttribute("id", "" + li.value());
          myWriter.writeEndElement();
        }
        myWriter.writeEndElement();
        return true;
      } catch (XMLStreamException e) {
        myException = e;
        return false;
      }
    }
  }
}
