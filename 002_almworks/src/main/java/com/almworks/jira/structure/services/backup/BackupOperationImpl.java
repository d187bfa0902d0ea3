/*
 * Writes structures with their forests, and optionally their change history, together with stored
 * properties, synchronizer definitions, favorites, views, view associations and perspectives, into
 * one XML document. The document can be wrapped as the single entry of a ZIP archive. Callers
 * configure the target through the setters and then call backup(), which resolves the file, opens
 * the stream chain and runs the section writers in a fixed order inside the root element. Every
 * writer shares one streaming XML writer and must close what it opens. History follows structures
 * because it needs the latest forest version recorded per structure. A failed run deletes its
 * partial file.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.api.backup.BackupOperation;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api2g.StructureFavoriteManager;
import com.almworks.jira.structure.api2g.attribute.StructureAttributeService;
import com.almworks.jira.structure.api2g.folder.Folder;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.generator.GeneratorSpec;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.property.PropertyService;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.v2.MissingRowException;
import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.services.maintenance.StructureMaintenanceManager;
import com.almworks.jira.structure.services2g.AOBasedPropertyService;
import com.almworks.jira.structure.services2g.ViewManagerInitializingDelegate;
import com.almworks.jira.structure.services2g.history.HistoryConsumer;
import com.almworks.jira.structure.services2g.history.HistoryService;
import com.almworks.jira.structure.services2g.perspective.PerspectiveBean;
import com.almworks.jira.structure.services2g.perspective.PerspectiveManager;
import com.almworks.jira.structure.services2g.sync.AOBasedSyncManager;
import com.almworks.jira.structure.services2g.sync.SyncInstanceData;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.ItemDisplayable;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.SimpleCallable;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.atlassian.fugue.Pair;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Predicate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.DatatypeConverter;

import javolution.xml.stream.XMLOutputFactory;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupOperationImpl implements BackupOperation {
  private static final Logger logger = LoggerFactory.getLogger(BackupOperationImpl.class);
  /**
   * Shared formatter for the meta date; the pattern carries no zone, so the time is rendered in
   * the JVM default time zone.
   */
  private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

  private final PropertyService myPropertyService;
  private final StructureManager myStructureManager;
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final GeneratorManager myGeneratorManager;
  private final HistoryService myHistoryService;
  private final StructureAttributeService myAttributeService;
  private final StructureSyncManager mySyncManager;
  private final StructureFavoriteManager myFavoriteManager;
  private final StructureViewManager myViewManager;
  private final PerspectiveManager myPerspectiveManager;

  /**
   * Built by memoize() on the project-by-id function; project rows and component/version rows look
   * projects up through this field rather than calling the function directly.
   */
  private final La<Long, Project> myProjectCache = JiraFunc.ID_PROJECT.memoize();
  /**
   * One calendar reused by writeHistoryEntry: it is reset from each entry's millis right before
   * formatting, so no value carries over between entries.
   */
  private final Calendar myCalendar = new GregorianCalendar();
  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();
  /**
   * Set only through setFile, which guarantees an absolute path; getTargetFile throws
   * IllegalStateException while it is still null.
   */
  private File myFile;
  private boolean myUseZip;
  private boolean myBackupHistory;
  /**
   * Assigned only after a successful backup(); until then getFinalFile reports the computed target
   * name instead.
   */
  private File myFinalFile;

  public BackupOperationImpl(PropertyService propertyService, StructureManager structureManager,
    ForestService forestService, RowManager rowManager, GeneratorManager generatorManager,
    HistoryService historyService, StructureAttributeService attributeService, StructureSyncManager syncManager,
    StructureFavoriteManager favoriteManager, StructureViewManager viewManager, PerspectiveManager perspectiveManager)
  {
    myPropertyService = propertyService;
    myStructureManager = structureManager;
    myForestService = forestService;
    myRowManager = rowManager;
    myGeneratorManager = generatorManager;
    myHistoryService = historyService;
    myAttributeService = attributeService;
    mySyncManager = syncManager;
    myFavoriteManager = favoriteManager;
    myViewManager = viewManager;
    myPerspectiveManager = perspectiveManager;
  }

  @NotNull
  public BackupOperation setFile(@NotNull File file) {
    // Rejects null and relative paths at configuration time; prepareFile repeats the absoluteness
    // check when the backup actually runs.
    if (file == null)
      throw new IllegalArgumentException("null file");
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

  @NotNull
  public File getFinalFile() {
    // Before a successful backup() this returns the name that would be used under the current
    // settings, so it can change if setUseZip is called later.
    return myFinalFile != null ? myFinalFile : getTargetFile();
  }

  /**
   * An extension is added only when the last path component has no dot: with zip on,
   * "/backups/struct" becomes "/backups/struct.zip", while "/backups/struct.v1" is kept as is,
   * even when zip is on.
   */
  private File getTargetFile() {
    File file = myFile;
    if (file == null)
      throw new IllegalStateException("backup file not set");
    String name = file.getName();
    if (name.indexOf('.') < 0)
      file = new File(file.getPath() + (myUseZip ? ".zip" : ".xml"));
    return file;
  }

  @NotNull
  public BackupOperationImpl backup() throws IOException {
    // Resolves the target and creates missing parent directories before any stream is opened, so
    // path problems surface as IOException here.
    File file = prepareFile();
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;
    OutputStream out = null;
    boolean success = false;
    try {
      fos = new FileOutputStream(file);
      bos = new BufferedOutputStream(fos);
      // In zip mode the XML is written into one entry of the archive; otherwise it goes straight
      // to the buffered file stream.
      out = myUseZip ? createZipStream(bos, file) : bos;
      XMLStreamWriter out2 = getOutputFactory().createXMLStreamWriter(out, "UTF-8");
      beginBackup(out2);

      // Section order defines the element order inside the root element; history, if enabled, is
      // emitted right after the structures element.
      writeProps(out2);
      writeStructuresAndHistory(out2);
      writeSynchronizers(out2);
      writeFavorites(out2);
      writeViews(out2);
      writeViewAssociations(out2);
      writePerspectives(out2);

      endBackup(out2);
      // Closing the XML writer flushes the document before success is recorded. The outermost
      // stream is then closed, which also closes the wrapped streams, so errors are reported.
      out2.close();
      out.close();
      success = true;
      myFinalFile = file;
    } catch (IOException e) {
      logger.error("cannot backup structure", e);
      throw e;
    } catch (XMLStreamException e) {
      logger.error("cannot backup structure", e);
      throw new IOException(e);
    } catch (DataAccessException | StorageSubsystemException e) {
      logger.error("cannot create backup, database problem", e);
      throw e;
    } finally {
      // On the failure path these are the only closes; on success they repeat closes already done
      // through the outer stream.
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(bos);
      IOUtils.closeQuietly(fos);
      // Removes the incomplete file so a failed run leaves no truncated backup; the result of
      // delete() is not checked.
      if (!success)
        file.delete();
    }
    return this;
  }

  private void writeViews(final XMLStreamWriter out2) throws XMLStreamException {
    // The view list is read inside StructureAuth.sudo; getViews is called with a null argument.
    List<StructureView> views = StructureAuth.sudo(new SimpleCallable<List<StructureView>>() {
      @Override
      public List<StructureView> call() throws RuntimeException {
        return myViewManager.getViews(null);
      }
    });
    // Each view element carries its id attribute, optional name, description and owner, a
    // permissions element, and its specification serialized to JSON as text.
    out2.writeStartElement("views");
    for (StructureView view : views) {
      out2.writeStartElement("view");
      out2.writeAttribute("id", String.valueOf(view.getId()));
      writeElementText(out2, "name", view.getName());
      writeElementText(out2, "description", view.getDescription());
      writeOwner(out2, view.getOwner());
      writePermissions(out2, view.getPermissions());
      writeElementText(out2, "spec", StructureUtil.toJson(view.getSpecification(), myObjectMapper));
      out2.writeEndElement();   // view
    }
    out2.writeEndElement();     // views
  }

  private void writeViewAssociations(XMLStreamWriter out2) throws XMLStreamException {
    // Requires the view manager to be a ViewManagerInitializingDelegate, otherwise this cast
    // throws ClassCastException; entries whose encoded value is null are skipped.
    Map<Long, String> viewAssociations = ((ViewManagerInitializingDelegate) myViewManager).getViewSettingsEncoded();
    out2.writeStartElement("viewAssociations");
    for (Map.Entry<Long, String> e : viewAssociations.entrySet()) {
      String association = e.getValue();
      if (association == null)
        continue;
      out2.writeStartElement("structure");
      out2.writeAttribute("id", String.valueOf(e.getKey()));
      out2.writeCharacters(association);
      out2.writeEndElement(); // structure
    }
    out2.writeEndElement();   // viewAssociations
  }

  private void writePerspectives(final XMLStreamWriter out2) throws XMLStreamException {
    out2.writeStartElement("perspectives");
    try {
      // Predicate.apply cannot throw checked exceptions, so an XML failure is wrapped in
      // StructureRuntimeException and unwrapped in the catch below; the visitor returns true to
      // continue and writes only perspectives reported valid.
      myPerspectiveManager.forAllPerspectives(new Predicate<PerspectiveBean>() {
        @Override
        public boolean apply(PerspectiveBean perspective) {
          if (perspective.isValid()) {
            try {
              out2.writeStartElement("perspective");
              out2.writeAttribute("id", String.valueOf(perspective.getId()));
              out2.writeCharacters(perspective.getSpec());
              out2.writeEndElement();   // perspective
            } catch (XMLStreamException e) {
              throw new StructureRuntimeException(e);
            }
          }
          return true;
        }
      });
    } catch (StructureRuntimeException e) {
      // Only wrapped XML errors are turned back into XMLStreamException; any other
      // StructureRuntimeException propagates unchanged.
      if (e.getCause() instanceof XMLStreamException)
        throw (XMLStreamException)e.getCause();
      else
        throw e;
    }
    out2.writeEndElement(); // perspectives
  }

  private static XMLOutputFactory getOutputFactory() {
    // A fresh factory per backup, configured through the Javolution property to indent nested
    // elements by two spaces.
    XMLOutputFactory factory = XMLOutputFactory.newInstance();
    factory.setProperty("javolution.xml.stream.indentation", "  ");
    return factory;
  }

  private OutputStream createZipStream(OutputStream bos, File file) throws IOException {
    ZipOutputStream zip = new ZipOutputStream(bos);
    String name = file.getName();
    // The entry name mirrors the archive name: "struct.zip" or "STRUCT.ZIP" gives "struct.xml" or
    // "STRUCT.xml", while "struct.bak" gives "struct.bak.xml".
    if (name.toLowerCase(Locale.US).endsWith(".zip")) {
      name = name.substring(0, name.length() - 4) + ".xml";
    } else {
      name += ".xml";
    }
    zip.putNextEntry(new ZipEntry(name));
    return zip;
  }

  private void beginBackup(XMLStreamWriter out) throws XMLStreamException {
    // Opens the root element and leaves it open until endBackup; the version attribute labels the
    // document format.
    out.writeStartDocument("UTF-8", "1.0");
    out.writeStartElement("structure-backup");
    out.writeAttribute("version", "3.3");
    writeMeta(out);
  }

  private void writeMeta(XMLStreamWriter out) throws XMLStreamException {
    out.writeStartElement("meta");
    writeElementText(out, "date", FORMAT.format(new Date()));
    out.writeStartElement("by");
    ApplicationUser user = StructureAuth.getUser();
    // Writes "system" when no user is in the current context, otherwise the user's key.
    out.writeCharacters(user == null ? "system" : StructureUtil.getUserKey(user));
    out.writeEndElement();
    out.writeEndElement();
  }

  private void endBackup(XMLStreamWriter out) throws XMLStreamException {
    // Closes the root element opened in beginBackup before ending the document.
    out.writeEndElement();
    out.writeEndDocument();
  }


  private void writeSynchronizers(XMLStreamWriter out) throws XMLStreamException {
    // Requires the AO-based sync manager implementation for loadAllDefinitions; autosyncEnabled is
    // always written as "true" or "false", while null or empty text fields are omitted.
    List<SyncInstanceData> syncs = ((AOBasedSyncManager) mySyncManager).loadAllDefinitions();
    out.writeStartElement("synchronizers");
    for (SyncInstanceData sync : syncs) {
      out.writeStartElement("synchronizer");
      out.writeAttribute("id", String.valueOf(sync.instanceId));
      out.writeAttribute("structureId", String.valueOf(sync.structureId));
      writeElementText(out, "moduleKey", sync.moduleKey);
      writeElementText(out, "ownerKey", sync.ownerKey);
      writeElementText(out, "autosyncEnabled", String.valueOf(sync.autosyncEnabled));
      writeElementText(out, "parameters", sync.parameters);
      out.writeEndElement();
    }
    out.writeEndElement();
  }

  private void writeStructuresAndHistory(XMLStreamWriter out) throws XMLStreamException {
    // The map collected while writing forests bounds which history versions are fetched, so
    // history must come after structures.
    Map<Long, Integer> versionMap = writeStructures(out);
    if (myBackupHistory)
      writeHistory(out, versionMap);
  }

  private Map<Long,Integer> writeStructures(final XMLStreamWriter out) throws XMLStreamException {
    // Maps structure id to the version of the latest forest written for it.
    final Map<Long, Integer> versionMap = new HashMap<Long, Integer>();
    out.writeStartElement("structures");
    // XMLStreamException is the callable's declared checked type, so XML errors pass through sudo
    // unchanged; the returned list is not used.
    StructureAuth.sudo(new CallableE<List<Pair<Structure, VersionedForest>>, XMLStreamException>() {
      @Override
      public List<Pair<Structure, VersionedForest>> call() throws XMLStreamException {
        List<Pair<Structure, VersionedForest>> result = new ArrayList<Pair<Structure, VersionedForest>>();
        final List<Structure> structures =
          new ArrayList<Structure>(myStructureManager.getAllStructures(PermissionLevel.VIEW, true));
        // Sorting by id keeps structure order stable between backups.
        Collections.sort(structures, La.comparator(StructureFunc.STRUCTURE_ID));
        for (Structure structure : structures) {
          out.writeStartElement("structure");
          out.writeAttribute("id", String.valueOf(structure.getId()));
          writeStructureParameters(out, structure);
          try {
            // Reads the latest version of the structure's skeleton forest; a StructureException
            // becomes DataAccessException, which backup() logs as a database problem.
            VersionedForest latest = myForestService.getForestSource(ForestSpec.skeleton(structure.getId())).getLatest();
            writeVersionedForest(out, latest);
            // Recorded only after the forest was written, so history later covers exactly the
            // versions up to the forest in the file.
            versionMap.put(structure.getId(), latest.getVersion().getVersion());
          } catch (StructureException e) {
            throw new DataAccessException(e);
          }
          out.writeEndElement();
        }
        return result;
      }
    });
    out.writeEndElement();
    return versionMap;
  }

  private void writeStructureParameters(XMLStreamWriter out, Structure structure) throws XMLStreamException {
    writeElementText(out, "name", structure.getName());
    writeElementText(out, "description", structure.getDescription());
    writeOwner(out, structure.getOwner());
    writePermissions(out, structure.getPermissions());
    // Both flags are written only when true, so a missing element means false on restore.
    if(structure.isEditRequiresParentIssuePermission()) {
      writeElementText(out, "requireEditOnParent", "true");
    }
    if(structure.isArchived()) {
      writeElementText(out, "archived", "true");
    }
  }

  private void writeOwner(XMLStreamWriter out, PermissionSubject owner) throws XMLStreamException {
    // No owner element is written for a null owner.
    if (owner == null)
      return;
    writeElementText(out, "owner", owner.toEncodedString());
  }

  private void writePermissions(XMLStreamWriter out, List<PermissionRule> permissions) throws XMLStreamException {
    // The permissions element is always written, even for an empty list; null rules inside it are
    // skipped by writePermissionRule.
    out.writeStartElement("permissions");
    for (PermissionRule permission : permissions) {
      writePermissionRule(out, permission);
    }
    out.writeEndElement();
  }

  private void writePermissionRule(XMLStreamWriter out, PermissionRule permission)
    throws XMLStreamException
  {
    if (permission == null)
      return;
    writeElementText(out, "rule", permission.toEncodedString());
  }

  private void writeElementText(XMLStreamWriter out, String element, String text) throws XMLStreamException {
    // Null or empty text or element name drops the whole element, so readers must treat a missing
    // child as empty.
    if (text == null || text.length() <= 0 || element == null || element.length() <= 0)
      return;
    out.writeStartElement(element);
    out.writeCharacters(text);
    out.writeEndElement();
  }

  private void writeProps(XMLStreamWriter out) throws XMLStreamException {
    Map<String, String> properties = ((AOBasedPropertyService) myPropertyService).getAllProperties();
    // The scheduled next maintenance run time is removed so it is not written into the backup.
    properties.remove(StructureMaintenanceManager.SCHEDULED_NEXT_RUN_TIME);
    out.writeStartElement("properties");
    for (Map.Entry<String, String> e : properties.entrySet()) {
      out.writeStartElement("property");
      out.writeAttribute("name", e.getKey());
      out.writeCharacters(e.getValue());
      out.writeEndElement();
    }
    out.writeEndElement();
  }

  private void writeVersionedForest(XMLStreamWriter out, VersionedForest forest) throws XMLStreamException {
    // A null forest writes nothing, leaving the structure element with parameters only.
    if (forest == null)
      return;
    out.writeStartElement("forest");
    out.writeAttribute("version", String.valueOf(forest.getVersion().getVersion()));
    writeForest(out, forest.getForest());
    out.writeEndElement();
  }

  /**
   * Rows arrive in depth-first order with a depth each, and every row element is left open so
   * children nest inside it; before a row at depth d, open elements from depth d through
   * currentDepth are closed. For depths 0,1,1,0: A opens, B opens inside A, C closes B then opens,
   * D closes C and A then opens, and the final loop closes D. Depth may grow by at most one per
   * row, or the final loop closes more elements than were opened.
   */
  private void writeForest(XMLStreamWriter out, Forest forest) throws XMLStreamException {
    int currentDepth = -1;
    final LongList ids = forest.getRows();
    final IntList depths = forest.getDepths();
    int count = ids.size();
    for (int i = 0; i < count; i++) {
      final long rowId = ids.get(i);
      final int depth = depths.get(i);
      for (int d = depth; d <= currentDepth; d++)
        out.writeEndElement();
      currentDepth = depth;
      writeRow(out, rowId, false);
    }
    // Closes currentDepth + 1 elements, which is zero for an empty forest.
    while (currentDepth-- > -1)
      out.writeEndElement();
  }

  /**
   * The first matching branch chooses the element name, so the order of checks matters;
   * closeElement false leaves the element open for writeForest nesting, while true makes a
   * self-contained element for history row lists.
   */
  private void writeRow(XMLStreamWriter out, long rowId, boolean closeElement) throws XMLStreamException {
    StructureRow row;
    try {
      // A missing row is not an error: it becomes a bare item element carrying only its row id.
      row = myRowManager.getRow(rowId, true);
    } catch (MissingRowException e) {
      row = null;
    }
    ItemIdentity itemId = row == null ? null : row.getItemId();
    if (itemId == null) {
      writeMissingRowStart(out, rowId);
    } else if (CoreIdentities.isIssue(itemId)) {
      writeIssueRowStart(out, row);
    } else if (CoreIdentities.isGenerator(itemId)) {
      writeGeneratorRowStart(out, row);
    } else if ("com.almworks.jira.structure:type-folder".equals(itemId.getItemType()) && itemId.isLongId()) {
      writeFolderRowStart(out, row);
    } else if (CoreIdentities.isProject(itemId)) {
      writeProjectRowStart(out, row);
    } else if (CoreIdentities.isComponent(itemId)) {
      writeProjectConstantRowStart(out, row, "component");
    } else if (CoreIdentities.isVersion(itemId)) {
      writeProjectConstantRowStart(out, row, "version");
    } else {
      writeOtherItemRowStart(out, row);
    }
    if (closeElement)
      out.writeEndElement();
  }

  private void writeMissingRowStart(XMLStreamWriter out, long rowId) throws XMLStreamException {
    out.writeStartElement("item");
    out.writeAttribute("rowId", String.valueOf(rowId));
  }

  private void writeIssueRowStart(XMLStreamWriter out, StructureRow row) throws XMLStreamException {
    out.writeStartElement("issue");
    writeRowAttributes(out, row, true);
    // When the issue cannot be loaded, only the row attributes are written.
    Issue issue = row.getItem(Issue.class);
    if (issue != null) {
      writeElementText(out, "key", issue.getKey());
      writeElementText(out, "summary", issue.getSummary());
    }
  }

  private void writeGeneratorRowStart(XMLStreamWriter out, StructureRow row) throws XMLStreamException {
    out.writeStartElement("generator");
    writeRowAttributes(out, row, true);
    GeneratorSpec spec;
    try {
      // A failed generator lookup leaves an element with attributes only; parameters are
      // serialized as JSON and written only when non-empty.
      spec = myGeneratorManager.getGenerator(row.getItemId().getLongId());
    } catch (StructureException e) {
      spec = null;
    }
    if (spec != null) {
      writeElementText(out, "moduleKey", spec.getModuleKey());
      Map<String, Object> parameters = spec.getParameters();
      if (!parameters.isEmpty()) {
        writeElementText(out, "parameters", StructureUtil.toJson(parameters, myObjectMapper));
      }
    }
  }

  private void writeFolderRowStart(XMLStreamWriter out, StructureRow row) throws XMLStreamException {
    out.writeStartElement("folder");
    writeRowAttributes(out, row, true);
    final Folder folder = row.getItem(Folder.class);
    if (folder != null) {
      writeElementText(out, "name", folder.getName());
    }
  }

  private void writeProjectRowStart(XMLStreamWriter out, StructureRow row) throws XMLStreamException {
    out.writeStartElement("project");
    writeRowAttributes(out, row, true);
    // Projects are resolved through the shared project field; an unresolved project leaves only
    // attributes.
    Project project = myProjectCache.la(row.getItemId().getLongId());
    if (project != null) {
      writeElementText(out, "key", project.getKey());
      writeElementText(out, "name", project.getName());
    }
  }

  private void writeProjectConstantRowStart(XMLStreamWriter out, StructureRow row, String tagName)
    throws XMLStreamException
  {
    out.writeStartElement(tagName);
    writeRowAttributes(out, row, true);
    ProjectConstant projectConstant = row.getItem(ProjectConstant.class);
    if (projectConstant != null) {
      writeElementText(out, "name", projectConstant.getName());
      // Project details are added only when the constant has a project id and that project
      // resolves.
      Long projectId = projectConstant.getProjectId();
      if (projectId != null) {
        writeElementText(out, "projectId", projectId.toString());
        Project project = myProjectCache.la(projectId);
        if (project != null) {
          writeElementText(out, "projectKey", project.getKey());
          writeElementText(out, "projectName", project.getName());
        }
      }
    }
  }

  private void writeOtherItemRowStart(XMLStreamWriter out, StructureRow row) throws XMLStreamException {
    out.writeStartElement("item");
    // Generic items get no numeric id attribute; the full item identity is written as a string
    // attribute instead.
    writeRowAttributes(out, row, false);
    out.writeAttribute("itemId", row.getItemId().toString());
    ItemDisplayable displayable = StructureUtil.getItemDisplayable(row, myAttributeService);
    // Description and url are written only when a description exists; a null or empty url is still
    // omitted.
    if (displayable != null && displayable.getDescription() != null) {
      writeElementText(out, "description", displayable.getDescription());
      writeElementText(out, "url", displayable.getUrl());
    }
  }

  private void writeRowAttributes(XMLStreamWriter out, StructureRow row, boolean writeLongId)
    throws XMLStreamException
  {
    out.writeAttribute("rowId", String.valueOf(row.getRowId()));
    // Semantics is omitted when zero, and the numeric id only when requested and the item identity
    // is long-based.
    if (row.getSemantics() != 0L)
      out.writeAttribute("semantics", String.valueOf(row.getSemantics()));
    if (writeLongId && row.getItemId().isLongId())
      out.writeAttribute("id", String.valueOf(row.getItemId().getLongId()));
  }

  private void writeFavorites(XMLStreamWriter out) throws XMLStreamException {
    out.writeStartElement("favorites");
    // One user element per favorites key, holding one structure element per favorite structure id.
    for (Map.Entry<String, LongArray> e : myFavoriteManager.getAllFavorites().entrySet()) {
      out.writeStartElement("user");
      out.writeAttribute("name", e.getKey());
      for (LongIterator it : e.getValue()) {
        out.writeStartElement("structure");
        out.writeAttribute("id", String.valueOf(it.value()));
        out.writeEndElement();
      }
      out.writeEndElement();
    }
    out.writeEndElement();
  }

  private void writeHistory(XMLStreamWriter out, Map<Long, Integer> versionMap) throws XMLStreamException {
    out.writeStartElement("histories");
    for (Map.Entry<Long, Integer> e : versionMap.entrySet()) {
      long structureId = e.getKey();
      int structureVersion = e.getValue().intValue();
      // The assert runs only with assertions enabled; a version of zero means no history to write,
      // so that structure gets no history element.
      assert structureId > 0 && structureVersion >= 0;
      if (structureVersion <= 0)
        continue;
      writeHistory(out, structureId, structureVersion);
    }
    out.writeEndElement();
  }

  private void writeHistory(final XMLStreamWriter out, final long structureId, final int version)
    throws XMLStreamException
  {
    // Single-element arrays let the anonymous consumer report back the highest version written and
    // the first XML error, which is rethrown after the service call returns.
    final int[] lastVersion = new int[]{0};
    final XMLStreamException[] thrown = new XMLStreamException[1];
    HistoryConsumer consumer = new HistoryConsumer() {
      @Override
      public boolean consume(HistoryEntry entry) {
        try {
          writeHistoryEntry(out, entry);
          lastVersion[0] = Math.max(lastVersion[0], entry.getVersion());
          return true;
        } catch (XMLStreamException e) {
          thrown[0] = e;
        }
        // Returns false after a write error.
        return false;
      }
    };
    out.writeStartElement("history");
    out.writeAttribute("structure", String.valueOf(structureId));
    int attempts = 0;
    while (true) {
      // Requests entries from the highest version seen so far up to version + 1, then stops when
      // that highest version reaches the forest version. Otherwise it sleeps one second and
      // retries; after ten retries (eleven calls) it logs a warning and keeps whatever entries
      // were written. For version 5 with entries only up to 3 on the first call, the next call
      // starts from 3.
      myHistoryService.getHistoryEntries(structureId, lastVersion[0], version + 1, consumer);
      if (thrown[0] != null)
        throw thrown[0];
      if (lastVersion[0] >= version)
        break;
      if (attempts == 10) {
        logger.warn(String.format("gave up waiting for history entries, structureId = %d, lastVersion = %d, version = %d", structureId, lastVersion[0], version));
        break;
      } else {
        try {
          Thread.sleep(1000);
          attempts += 1;
        } catch (InterruptedException e) {
          logger.warn(String.format("interrupted while waiting for history entries, structureId = %d, lastVersion = %d, version = %d", structureId, lastVersion[0], version));
          // Restores the interrupt flag for callers and stops waiting, leaving the history element
          // with the entries received so far.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    out.writeEndElement();
  }

  private void writeHistoryEntry(XMLStreamWriter out, HistoryEntry entry) throws XMLStreamException {
    out.writeStartElement("entry");
    out.writeAttribute("version", String.valueOf(entry.getVersion()));
    out.writeAttribute("prevVersion", String.valueOf(entry.getPrevVersion()));
    myCalendar.setTimeInMillis(entry.getTimestamp());
    // The timestamp is formatted as xsd:dateTime text from the entry's millisecond value.
    writeElementText(out, "timestamp", DatatypeConverter.printDateTime(myCalendar));
    if (entry.getUserKey() != null)
      writeElementText(out, "userkey", entry.getUserKey());
    if (entry.getSynchronizer() != null)
      writeElementText(out, "synchronizer", String.valueOf(entry.getSynchronizer()));
    // Each change writes its operation and its forest, then source and destination parent paths
    // and preceding siblings as typed row lists, direction only when non-zero, and original rows
    // without a type attribute.
    for (HistoryEntry.Change change : entry.getChanges()) {
      out.writeStartElement("change");
      writeElementText(out, "operation", change.getOperation().getExternalName());
      out.writeStartElement("forest");
      writeForest(out, change.getForest());
      out.writeEndElement();
      writeRows(out, change.getPathFrom(), "parentPath", "type", "source");
      writeRows(out, change.getAfterFrom(), "precedingSibling", "type", "source");
      writeRows(out, change.getPathTo(), "parentPath", "type", "destination");
      writeRows(out, change.getAfterTo(), "precedingSibling", "type", "destination");
      if (change.getDirection() != 0)
        writeElementText(out, "direction", String.valueOf(change.getDirection()));
      writeRows(out, change.getOriginalRows(), "originalRows", null, null);
      out.writeEndElement();     // change
    }
    out.writeEndElement();      // entry
  }

  private void writeRows(XMLStreamWriter out, LongList rowIds, String name, String typeAttr, String typeValue)
    throws XMLStreamException
  {
    // Null or empty lists write nothing; rows here are written closed, so each is a self-contained
    // sibling element.
    if (rowIds == null || rowIds.isEmpty())
      return;
    out.writeStartElement(name);
    if (typeAttr != null && typeValue != null)
      out.writeAttribute(typeAttr, typeValue);
    for (LongIterator it : rowIds) {
      writeRow(out, it.value(), true);
    }
    out.writeEndElement();
  }

  private File prepareFile() throws IOException {
    File file = getTargetFile();
    if (!file.isAbsolute())
      throw new IOException("cannot backup to a non-absolute path");
    // Missing parent directories are created; an existing parent that is not a directory fails
    // with IOException.
    File dir = file.getParentFile();
    if (!dir.exists()) {
      if (!dir.mkdirs())
        throw new IOException("cannot create directory " + dir);
    } else if (!dir.isDirectory())
      throw new IOException(dir + " is not a directory");
    return file;
  }
}
