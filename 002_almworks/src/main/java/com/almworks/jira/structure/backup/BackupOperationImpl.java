/*
 * Writes Structure data as one indented UTF-8 XML document whose root element carries a format
 * version. The output goes to an absolute file (optionally as a single zip entry), to a caller's
 * stream, or into a caller's zip. Callers set the target and filters through the fluent setters,
 * then call backup(), backupToStream() or backupToZip(), which all run writeBackup() and its fixed
 * sequence of section writers. A null structure, view or extension filter means everything, while
 * an empty extension set means none. Generic items met in forests are collected into
 * myWrittenGenericItems and myFieldsBackup, which the later structureFields and genericItemHistory
 * sections read back.
 */
package com.almworks.jira.structure.backup;

import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.backup.BackupOperation;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ManagerBackedItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.item.generic.GenericItemType;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.ShallowRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.settings.AttributeSensitivitySettings;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.structure.history.HistoryConsumer;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.ItemDisplayable;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.darkfeature.DarkFeaturesHelper;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.ItemPath;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.forest.gfs.manual.RowIdentity;
import com.almworks.jira.structure.generic.AOBasedGenericItemManager;
import com.almworks.jira.structure.generic.GenericItemFieldAccessor;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.generic.GenericItemHistoryManagerImpl;
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager;
import com.almworks.jira.structure.itemproperty.note.StoredNoteManagerInternals;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.maintenance.StructureMaintenanceManager;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.property.AOBasedPropertyService;
import com.almworks.jira.structure.savedcolumn.BackupAvailableColumnSource;
import com.almworks.jira.structure.savedcolumn.DecomposedColumnId;
import com.almworks.jira.structure.savedcolumn.SavedColumn;
import com.almworks.jira.structure.savedcolumn.SavedColumnContext;
import com.almworks.jira.structure.savedcolumn.SavedColumnList;
import com.almworks.jira.structure.savedcolumn.SavedColumnManager;
import com.almworks.jira.structure.savedcolumn.SavedColumnSource;
import com.almworks.jira.structure.savedcolumn.SimpleSavedColumnContext;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.almworks.jira.structure.sync.SyncInstanceData;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.view.ViewManagerInitializingDelegate;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.DatatypeConverter;

import javolution.xml.stream.XMLOutputFactory;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupOperationImpl implements BackupOperation {
  private static final Logger logger = LoggerFactory.getLogger(BackupOperationImpl.class);
  /**
   * Written as the "version" attribute of the root structure-backup element by beginBackup().
   */
  private static final String BACKUP_VERSION = "5.0";
  /**
   * Formats the meta date as local wall-clock time in the JVM default time zone, with no zone
   * marker in the output.
   */
  private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  /**
   * Row id given to the ShallowRow built for item-id path steps; being negative,
   * writeRowAttributes() leaves out the rowId attribute for such rows, since it writes rowId only
   * when it is above zero.
   */
  private static final long FAKE_ROW_ID = -2L;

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
  private final StructurePropertyService myStructurePropertyService;
  private final BackupIssueCache myIssueCache;
  private final StructureItemPropertyManager myItemPropertyManager;
  private final ExtensionService myExtensionService;
  private final GenericItemManager myGenericItemManager;
  private final ManualAdjustmentService myAdjustmentService;
  private final ItemResolver myItemResolver;
  private final StructureConfiguration myStructureConfiguration;
  private final ProjectManager myProjectManager;
  private final ProjectRoleManager myProjectRoleManager;
  private final SavedColumnManager mySavedColumnManager;
  private final StoredNoteManagerInternals myStoredNoteManager;
  private final GenericItemHistoryManagerImpl myGenericItemHistoryManager;
  private final GenericItemFieldAccessorManager myGenericItemFieldAccessorManager;

  /**
   * Memoized project lookup by id, shared by project, component and version rows, so a project
   * that many rows refer to is fetched once for the life of this instance.
   */
  private final La<Long, Project> myProjectCache = JiraFunc.ID_PROJECT.memoize();
  /**
   * Reused by writeHistoryEntry(); each call sets its time before formatting, so no earlier value
   * leaks into a timestamp.
   */
  private final Calendar myCalendar = new GregorianCalendar();
  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();
  /**
   * Filled by writeGenericItemRowStart() while forests are written; its keys drive generic item
   * history and its values give each item's owning structure. A repeated identity keeps the last
   * item written.
   */
  private final Map<ItemIdentity, GenericItem> myWrittenGenericItems =  new HashMap<ItemIdentity, GenericItem>();
  /**
   * Loaded on first use only; isGenericItem() consults it just when an item type has no registered
   * module, and the load assumes the generic item manager is the AO-based implementation.
   */
  private final StrongLazyReference<Set<String>> myKnownGenericItemTypes;
  /**
   * Collects custom field definitions and serialized-to-resolution value pairs from generic items
   * and their history, later emitted by writeStructureFields().
   */
  private final StructureFieldsBackup myFieldsBackup = new StructureFieldsBackup();

  /**
   * Target set by setFile(); backupToStream() and backupToZip() reset it to null.
   */
  private File myFile;
  private boolean myUseZip;
  private LongSet myBackupStructureIds;
  private LongSet myBackupViewIds;
  /**
   * Off unless setBackupHistory(true) is called, unlike the other section flags, which start
   * enabled.
   */
  private boolean myBackupHistory;
  private boolean myBackupAppConfiguration = true;
  private boolean myBackupPerspectives = true;
  private boolean myBackupFavorites = true;
  private boolean myBackupSavedColumns = true;
  private boolean myBackupGenericItemHistory = true;
  /**
   * Null backs up every extension provider; an empty set skips the extensions section entirely.
   */
  private Set<String> myBackupExtensions = null;

  /**
   * Set only after backup() finishes writing and closing the file, so it never names a partial or
   * deleted file.
   */
  private File myFinalFile;

  public BackupOperationImpl(PropertyService propertyService, StructureManager structureManager, ForestService forestService,
    RowManager rowManager, GeneratorManager generatorManager, HistoryService historyService,
    StructureAttributeService attributeService, StructureSyncManager syncManager, StructureFavoriteManager favoriteManager,
    StructureViewManager viewManager, PerspectiveManager perspectiveManager, StructurePropertyService structurePropertyService,
    IssueManager issueManager, StructureItemPropertyManager itemPropertyManager,
    ExtensionService extensionService, GenericItemManager genericItemManager, ManualAdjustmentService adjustmentService,
    ItemResolver itemResolver, StructureConfiguration structureConfiguration, ProjectManager projectManager,
    ProjectRoleManager projectRoleManager, SavedColumnManager savedColumnManager,
    StoredNoteManagerInternals storedNoteManager, GenericItemHistoryManagerImpl genericItemHistoryManager,
    GenericItemFieldAccessorManager genericItemFieldAccessorManager)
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
    myStructurePropertyService = structurePropertyService;
    // The issue cache is built here around the IssueManager and is used only for issue rows.
    myIssueCache = new BackupIssueCache(issueManager);
    myItemPropertyManager = itemPropertyManager;
    myExtensionService = extensionService;
    myGenericItemManager = genericItemManager;
    myAdjustmentService = adjustmentService;
    myItemResolver = itemResolver;
    myStructureConfiguration = structureConfiguration;
    myProjectManager = projectManager;
    myProjectRoleManager = projectRoleManager;
    mySavedColumnManager = savedColumnManager;
    myStoredNoteManager = storedNoteManager;
    myGenericItemHistoryManager = genericItemHistoryManager;
    myGenericItemFieldAccessorManager = genericItemFieldAccessorManager;
    myKnownGenericItemTypes = new StrongLazyReference<Set<String>>() {
      @Override
      protected Set<String> load() {
        // Relies on the injected generic item manager being the AO-based implementation; the cast
        // happens only when get() is first called.
        return ((AOBasedGenericItemManager) myGenericItemManager).getKnownItemTypes();
      }
    };
  }

  @NotNull
  @Override
  public BackupOperation setFile(@NotNull File file) {
    // Both checks run at set time, so a bad path fails here rather than midway through a backup.
    if (file == null) throw new IllegalArgumentException("null file");
    if (!file.isAbsolute()) throw new IllegalArgumentException("cannot use relative files");
    myFile = file;
    return this;
  }

  @NotNull 
  @Override 
  public BackupOperation setUseZip(boolean useZip) {
    myUseZip = useZip;
    return this;
  }

  @NotNull
  @Override
  public BackupOperation setBackupStructureIds(@Nullable LongIterable structureIds) {
    // The ids are copied into a hash set; null clears the filter so every structure is included.
    myBackupStructureIds = structureIds == null ? null : LongOpenHashSet.createFrom(structureIds);
    return this;
  }

  private boolean shouldBackupStructure(long id) {
    // Filter test used by nearly every section: with no filter set, any structure id passes.
    return myBackupStructureIds == null || myBackupStructureIds.contains(id);
  }

  private boolean shouldBackupAnyStructure(@Nullable LongIterable ids) {
    // Unlike shouldBackupStructure(), a null id list yields false even with no filter, so a
    // favorites entry without structures is skipped.
    return ids != null && (myBackupStructureIds == null || myBackupStructureIds.containsAny(ids));
  }

  @NotNull
  @Override
  public BackupOperation setBackupViewIds(@Nullable LongIterable viewIds) {
    myBackupViewIds = viewIds == null ? null : LongOpenHashSet.createFrom(viewIds);
    return this;
  }

  private boolean isViewBackedUp(long viewId) {
    // Same rule as the structure filter: no view filter means every view passes.
    return myBackupViewIds == null || myBackupViewIds.contains(viewId);
  }

  @NotNull 
  @Override 
  public BackupOperation setBackupHistory(boolean backupHistory) {
    myBackupHistory = backupHistory;
    return this;
  }

  @Override
  public BackupOperation setBackupGenericItemHistory(boolean backupGenericItemHistory) {
    myBackupGenericItemHistory = backupGenericItemHistory;
    return this;
  }

  @NotNull
  @Override
  public BackupOperation setBackupExtensions(@Nullable Set<String> extensionKeys) {
    myBackupExtensions = extensionKeys;
    return this;
  }

  @NotNull
  @Override
  public BackupOperation setBackupAppConfiguration(boolean backupAppConfiguration) {
    myBackupAppConfiguration = backupAppConfiguration;
    return this;
  }

  @NotNull
  @Override
  public BackupOperation setBackupPerspectives(boolean backupPerspectives) {
    myBackupPerspectives = backupPerspectives;
    return this;
  }

  @NotNull
  @Override
  public BackupOperation setBackupFavorites(boolean backupFavorites) {
    myBackupFavorites = backupFavorites;
    return this;
  }

  /**
   * Besides the savedColumns section, this flag also decides whether writeViews() strips column
   * ids from view specifications.
   */
  @NotNull
  public BackupOperation setBackupSavedColumns(boolean backupSavedColumns) {
    myBackupSavedColumns = backupSavedColumns;
    return this;
  }

  @NotNull
  @Override 
  public File getFinalFile() {
    // Before a successful backup() this returns the computed target path; after backupToStream()
    // or backupToZip() both fields are null, so getTargetFile() throws IllegalStateException.
    return myFinalFile != null ? myFinalFile : getTargetFile();
  }

  private File getTargetFile() {
    File file = myFile;
    if (file == null)
      throw new IllegalStateException("backup file not set");
    String name = file.getName();
    // An extension is added only when the name has no dot: "/data/backup" with zip becomes
    // "/data/backup.zip", but "/data/backup.v2" stays as is even when zipping.
    if (name.indexOf('.') < 0)
      file = new File(file.getPath() + (myUseZip ? ".zip" : ".xml"));
    return file;
  }

  @NotNull
  @Override
  public BackupOperationImpl backup() throws Exception {
    // Resolves the target name and creates missing parent directories before any stream is opened.
    File file = prepareFile();
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;
    OutputStream out = null;
    boolean success = false;
    try {
      fos = new FileOutputStream(file);
      bos = new BufferedOutputStream(fos);
      // In zip mode the XML goes into a single entry named after the file, wrapped around the
      // buffered stream.
      out = myUseZip ? createZipStream(bos, file) : bos;
      writeBackup(out);
      // Closing inside the try makes buffer and zip-trailer flush errors count as failures, so the
      // file is deleted instead of kept half-written.
      out.close();
      success = true;
      myFinalFile = file;
    } catch (StructureException e) {
      logger.error("cannot read structure data", e);
      throw e;
    } catch (IOException e) {
      logger.error("cannot backup structure", e);
      throw e;
    } catch (XMLStreamException e) {
      logger.error("cannot backup structure", e);
      // XML writer errors are reported to the caller as IOException, keeping the original as
      // cause.
      throw new IOException(e);
    } catch (DataAccessException | StorageSubsystemException e) {
      logger.error("cannot create backup, database problem", e);
      // DataAccessException also carries StructureException thrown while reading forests inside
      // the sudo block of writeStructures().
      throw e;
    } catch (ExtensionWritingException e) {
      logger.error("cannot create backup, extension problem", e);
      throw e;
    } finally {
      // Closing quietly again after a successful close is harmless; on failure this releases
      // whatever streams were opened.
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(bos);
      IOUtils.closeQuietly(fos);
      // Runs for any failure, including exceptions not caught above, so a failed backup leaves no
      // file behind.
      if (!success)
        file.delete();
    }
    return this;
  }

  @NotNull
  public BackupOperation backupToStream(@NotNull OutputStream out) throws Exception {
    Util.requireNonNull(out, "output stream");
    // Stream mode has no file, so both are cleared; getFinalFile() then throws.
    myFile = null;
    myFinalFile = null;
    ZipOutputStream zos = null;
    if (myUseZip) {
      zos = new ZipOutputStream(out);
      // The zip entry name is fixed here, unlike file mode, where it follows the file name.
      zos.putNextEntry(new ZipEntry("backup.xml"));
    }
    writeBackup(zos == null ? out : zos);
    if (zos != null)
      zos.finish();
    return this;
  }

  /**
   * Always writes into a zip entry regardless of the useZip flag, and leaves the entry and stream
   * open for the caller.
   */
  public BackupOperation backupToZip(@NotNull ZipOutputStream zos) throws Exception {
    Util.requireNonNull(zos, "output stream");
    myFile = null;
    myFinalFile = null;
    zos.putNextEntry(new ZipEntry("backup.xml"));
    writeBackup(zos);
    return this;
  }

  /**
   * Section order matters: writeStructuresAndHistory() fills myFieldsBackup and
   * myWrittenGenericItems, which writeStructureFields() and writeGenericItemHistory() read
   * afterwards.
   */
  private void writeBackup(@NotNull OutputStream out) throws XMLStreamException, StructureException {
    XMLStreamWriter writer = getOutputFactory().createXMLStreamWriter(out, "UTF-8");
    beginBackup(writer);
    writeProps(writer);
    writeStructuresAndHistory(writer);
    writeStructureFields(writer);
    writeSynchronizers(writer);
    writeFavorites(writer);
    writeSavedColumns(writer);
    writeNotes(writer);
    writeViews(writer);
    writeViewAssociations(writer);
    writePerspectives(writer);
    writeStructureProperties(writer);
    writeStructureItemProperties(writer);
    writeConfiguration(writer);
    writeAttributeSettings(writer);
    writeDarkFeatures(writer);
    writeExtensions(writer);
    writeGenericItemHistory(writer);
    endBackup(writer);
    writer.close();
  }

  private void writeNotes(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartElement("notes");
    // The callback cannot throw the checked XMLStreamException, so it is wrapped in
    // StructureRuntimeException, which reaches the caller as is.
    myStoredNoteManager.streamNotes(note -> {
      try {
        writer.writeStartElement("note");
        writer.writeAttribute("id", String.valueOf(note.getId()));
        writer.writeAttribute("permissionScheme", note.getPermissionSchemeSpec());
        writeElementText(writer, "name", note.getName());
        writeElementText(writer, "created", Long.toString(note.getCreated()));
        // The archived element appears only for archived notes; restore code must treat its
        // absence as false.
        if (note.isArchived())
          writeElementText(writer, "archived", "true");
        writer.writeEndElement();
      } catch (XMLStreamException e) {
        throw new StructureRuntimeException(e);
      }
    });
    writer.writeEndElement();
  }

  private void writeStructureProperties(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartElement("structureProperties");
    // Runs as superuser so properties of every structure are read, not only those visible to the
    // current user.
    StructureAuth.sudo(new CallableE<Void, XMLStreamException>() {
      @Override
      public Void call() throws XMLStreamException {
        List<Structure> structures = myStructureManager.getAllStructures(null, true);
        for (Structure structure : structures) {
          long structureId = structure.getId();
          if (!shouldBackupStructure(structureId))
            continue;

          Set<String> propertyKeys = myStructurePropertyService.getAllKeys(structureId);
          for (String propertyKey : propertyKeys) {
            String value = myStructurePropertyService.getString(structureId, propertyKey, null);
            // Keys whose string value is null produce no property element.
            if (value != null) {
              writer.writeStartElement("property");
              writer.writeAttribute("structureId", String.valueOf(structureId));
              writer.writeAttribute("key", propertyKey);
              writer.writeCharacters(value);
              writer.writeEndElement();
            }
          }
        }
        return null;
      }
    });
    writer.writeEndElement();
  }

  private void writeStructureItemProperties(XMLStreamWriter writer) throws XMLStreamException {
    Map<StructureItemPropertyManager.PropertyKey, String> allProperties = myItemPropertyManager.getAllProperties();
    writer.writeStartElement("structureItemProperties");
    //group properties into structureId -> propertyName -> list_item_values
    Map<Long, List<StructureItemPropertyManager.PropertyKey>> structureIdGroup =
      allProperties.keySet().stream().filter(key -> shouldBackupStructure(key.getStructureId()))
        .collect(Collectors.groupingBy(key -> key.getStructureId()));
    for (Map.Entry<Long, List<StructureItemPropertyManager.PropertyKey>> structureProperties : structureIdGroup.entrySet()) {
      Map<String, List<StructureItemPropertyManager.PropertyKey>> propertyNameGroup =
        structureProperties.getValue().stream().collect(Collectors.groupingBy(key -> key.getPropertyName()));
      writer.writeStartElement("structure");
      writer.writeAttribute("id", String.valueOf(structureProperties.getKey()));
      for (String propertyName : propertyNameGroup.keySet()) {
        writer.writeStartElement("property");
        writer.writeAttribute("name", propertyName);
        List<StructureItemPropertyManager.PropertyKey> itemProperties = propertyNameGroup.get(propertyName);
        for (StructureItemPropertyManager.PropertyKey key : itemProperties) {
          ItemIdentity itemId = key.getItemId();
          // The tag for each item comes from BackupUtil and is written by writeItemStart(), with
          // the property value as element text.
          String tagName = BackupUtil.getTagNameForId(itemId);
          writeItemStart(writer, tagName, itemId);
          writer.writeCharacters(allProperties.get(key));
          writer.writeEndElement();
        }
        writer.writeEndElement();
      }
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writeItemStart(XMLStreamWriter writer, String name, ItemIdentity itemId)
    throws XMLStreamException
  {
    // Identities without a long id, or a tag of "item", are written as item with the full itemId
    // string; otherwise, for example, tag "issue" with long id 10001 gives issue with id="10001".
    if (name.equals("item") || !itemId.isLongId()) {
      writer.writeStartElement("item");
      writer.writeAttribute("itemId", itemId.toString());
    } else {
      writer.writeStartElement(name);
      writer.writeAttribute("id", String.valueOf(itemId.getLongId()));
    }
  }

  private void writeSavedColumns(final XMLStreamWriter writer) throws XMLStreamException, StructureException {
    if (!myBackupSavedColumns)
      return;

    writer.writeStartElement("savedColumns");

    // Uses the superuser context, so column lists are read regardless of the current user's
    // access.
    SavedColumnContext context = SimpleSavedColumnContext.SUDO_CONTEXT;
    for (SavedColumnSource columnSource : mySavedColumnManager.getColumnSources()) {
      // Only sources that implement BackupAvailableColumnSource take part; other column sources
      // are left out of the backup.
      if (columnSource instanceof BackupAvailableColumnSource) {
        BackupAvailableColumnSource bacs = (BackupAvailableColumnSource) columnSource;
        for (SavedColumnList columnList : bacs.getColumnLists(context)) {
          for (SavedColumn column : columnList.getColumns()) {
            try {
              writer.writeStartElement("column");
              writer.writeAttribute("id", Long.toString(column.getId()));
              writer.writeAttribute("sourceId", columnSource.getId());
              writer.writeAttribute("type", column.getType());
              writeElementText(writer, "name", column.getName());
              writeElementText(writer, "description", column.getDescription());
              // Extra data from the source and the column parameters are stored as JSON text; an
              // empty JSON string would drop the element, as writeElementText() skips empty text.
              writeElementText(writer, "additionalData", StructureUtil.toJson(bacs.getAdditionalBackupData(column.getId(), context)));
              writeElementText(writer, "params", StructureUtil.toJson(column.getParameters()));
              writer.writeEndElement();
            } catch (XMLStreamException e) {
              throw new StructureRuntimeException(e);
            }
          }
        }
      }
    }

    writer.writeEndElement();
  }

  private void writeViews(final XMLStreamWriter writer) throws XMLStreamException, StructureException {
    // Runs as superuser so the view list does not depend on who runs the backup.
    List<StructureView> views = StructureAuth.sudo(new SimpleCallable<List<StructureView>>() {
      @Override
      public List<StructureView> call() throws RuntimeException {
        // read all views regardless of the current user's permissions
        return myViewManager.getViews(null);
      }
    });
    writer.writeStartElement("views");
    for (StructureView view : views) {
      // Views outside the view filter are skipped; the view associations section below uses the
      // structure filter instead.
      if (!isViewBackedUp(view.getId()))
        continue;
      writer.writeStartElement("view");
      writer.writeAttribute("id", String.valueOf(view.getId()));
      writeElementText(writer, "name", view.getName());
      writeElementText(writer, "description", view.getDescription());
      writeOwner(writer, view.getOwner());
      writePermissions(writer, view.getPermissions());
      ViewSpecification viewSpecification = view.getSpecification();
      // When saved columns are not backed up, each column's parameters go through
      // DecomposedColumnId.excludeColumnId on a builder copy; the view's own specification object
      // is not modified.
      if (!myBackupSavedColumns) {
        ViewSpecification.Builder specBuilder = new ViewSpecification.Builder(viewSpecification);
        for (ViewSpecification.Column.Builder builder : specBuilder.getColumns()) {
          builder.setParameters(DecomposedColumnId.excludeColumnId(builder.getParameters()));
        }
        viewSpecification = specBuilder.build();
      }
      writeElementText(writer, "spec", StructureUtil.toJson(viewSpecification, myObjectMapper));
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writeViewAssociations(XMLStreamWriter writer) throws XMLStreamException {
    // Relies on the view manager being the initializing delegate to read associations already in
    // encoded string form, keyed by structure id.
    Map<Long, String> viewAssociations = ((ViewManagerInitializingDelegate) myViewManager).getViewSettingsEncoded();
    writer.writeStartElement("viewAssociations");
    for (Map.Entry<Long, String> e : viewAssociations.entrySet()) {
      Long structureId = e.getKey();
      // Structure id 0 is kept whatever the filter; with filter {5}, entries for 0 and 5 are
      // written and 7 is skipped. Null keys or values are dropped.
      if (structureId == null || (structureId != 0 && !shouldBackupStructure(structureId)))
        continue;
      String association = e.getValue();
      if (association == null)
        continue;
      writer.writeStartElement("structure");
      writer.writeAttribute("id", String.valueOf(structureId));
      writer.writeCharacters(association);
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writePerspectives(final XMLStreamWriter writer) throws XMLStreamException {
    if (!myBackupPerspectives)
      return;

    writer.writeStartElement("perspectives");
    try {
      // Invalid perspectives are skipped; the callback returns true after every perspective so
      // iteration continues.
      myPerspectiveManager.forAllPerspectives(perspective -> {
        if (perspective.isValid()) {
          try {
            writer.writeStartElement("perspective");
            writer.writeAttribute("id", String.valueOf(perspective.getId()));
            writer.writeCharacters(perspective.getSpec());
            writer.writeEndElement();
          } catch (XMLStreamException e) {
            throw new StructureRuntimeException(e);
          }
        }
        return true;
      });
    } catch (StructureRuntimeException e) {
      // Unwraps the XMLStreamException carried out of the callback, so callers see the same
      // checked exception as from the other sections.
      if (e.getCause() instanceof XMLStreamException)
        throw ((XMLStreamException) e.getCause());
      throw e;
    }
    writer.writeEndElement();
  }

  private static XMLOutputFactory getOutputFactory() {
    XMLOutputFactory factory = javolution.xml.stream.XMLOutputFactory.newInstance();
    // Javolution-specific property giving the output two-space indentation.
    factory.setProperty("javolution.xml.stream.indentation", "  ");
    return factory;
  }
    
  private OutputStream createZipStream(OutputStream bos, File file) throws IOException {
    ZipOutputStream zip = new ZipOutputStream(bos);
    String name = file.getName();
    // Entry name follows the file: "backup.zip" gives "backup.xml", while "backup.ZIP" also
    // matches via the lowercase check, and "backup.bak" gives "backup.bak.xml".
    if (name.toLowerCase(Locale.US).endsWith(".zip"))
      name = name.substring(0, name.length() - 4) + ".xml";
    else
      name = name + ".xml";
    zip.putNextEntry(new ZipEntry(name));
    return zip;
  }

  private void beginBackup(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartDocument("UTF-8", "1.0");
    // The root element stays open until endBackup(), so every section lands inside it.
    writer.writeStartElement("structure-backup");
    writer.writeAttribute("version", BACKUP_VERSION);
    writeMeta(writer);
  }

  private void writeMeta(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartElement("meta");
    writeElementText(writer, "date", FORMAT.format(new Date()));
    writer.writeStartElement("by");
    ApplicationUser user = StructureAuth.getUser();
    // With no current user the author is recorded as "system"; otherwise the user key, not the
    // user name, is stored.
    writer.writeCharacters(user == null ? "system" : StructureUtil.getUserKey(user));
    writer.writeEndElement();
    writer.writeEndElement();
  }

  private void endBackup(XMLStreamWriter writer) throws XMLStreamException {
    // Closes the root element opened by beginBackup() before ending the document.
    writer.writeEndElement();
    writer.writeEndDocument();
  }

  private void writeSynchronizers(XMLStreamWriter writer) throws XMLStreamException {
    // Loads raw definitions through the AO-based sync manager, so synchronizers are listed without
    // going through per-user access.
    List<SyncInstanceData> syncs = ((AOBasedSyncManager) mySyncManager).loadAllDefinitions();
    writer.writeStartElement("synchronizers");
    for (SyncInstanceData sync : syncs) {
      if (!shouldBackupStructure(sync.structureId))
        continue;
      ApplicationUser owner = StructureUtil.getUserByKey(sync.ownerKey);
      // A synchronizer whose owner key no longer resolves to a user is left out of the backup
      // altogether.
      if (owner == null)
        // can't backup such a record
        continue;
      writer.writeStartElement("synchronizer");
      writer.writeAttribute("id", String.valueOf(sync.instanceId));
      writer.writeAttribute("structureId", String.valueOf(sync.structureId));
      writeElementText(writer, "moduleKey", sync.moduleKey);
      // Both key and username are stored so the owner can be matched on restore by either.
      writeElementText(writer, "ownerKey", owner.getKey());
      writeElementText(writer, "ownerName", owner.getUsername());
      writeElementText(writer, "autosyncEnabled", String.valueOf(sync.autosyncEnabled));
      writeElementText(writer, "parameters", sync.parameters);
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writeStructuresAndHistory(XMLStreamWriter writer) throws XMLStreamException {
    // Structures must go first: the returned map of structure id to forest version bounds the
    // history export, and the generic items found here feed the history field scan below.
    Map<Long, Integer> versionMap = writeStructures(writer);
    if (myBackupHistory)
      writeHistory(writer, versionMap);
    // Runs even when structure history is off; processGenericItemHistoryFields() itself checks the
    // generic item history flag.
    processGenericItemHistoryFields(myWrittenGenericItems.keySet());
  }

  private Map<Long, Integer> writeStructures(XMLStreamWriter writer) throws XMLStreamException {
    final Map<Long, Integer> versionMap = new HashMap<Long, Integer>();
    writer.writeStartElement("structures");
    // Runs as superuser, so every structure passing the filter is written whatever the current
    // user may see.
    StructureAuth.sudo(new CallableE<Void, XMLStreamException>() {
      @Override
      public Void call() throws XMLStreamException {
        List<Structure> structures = new ArrayList<Structure>(myStructureManager.getAllStructures(null, true));
        // Sorting by id gives a stable output order independent of how the manager lists
        // structures.
        Collections.sort(structures, La.comparator(StructureFunc.STRUCTURE_ID));
        for (Structure structure : structures) {
          if (!shouldBackupStructure(structure.getId()))
            continue;
          
          writer.writeStartElement("structure");
          writer.writeAttribute("id", String.valueOf(structure.getId()));
          writeStructureParameters(writer, structure);
          try {
            // Takes the latest skeleton forest, that is the stored rows; the version recorded here
            // is later the upper bound for this structure's history.
            VersionedForest latest = myForestService.getForestSource(ForestSpec.skeleton(structure.getId())).getLatest();
            writeVersionedForest(writer, latest);
            versionMap.put(structure.getId(), latest.getVersion().getVersion());
          } catch (StructureException e) {
            // The callable may only throw XMLStreamException, so StructureException leaves as
            // unchecked DataAccessException, which backup() logs as a database problem.
            throw new DataAccessException(e);
          }
          writeManualAdjustments(writer, structure.getId());
          writer.writeEndElement();
        }
        return null;
      }
    });
    writer.writeEndElement();
    return versionMap;
  }

  private void writeStructureParameters(XMLStreamWriter writer, Structure structure) throws XMLStreamException {
    writeElementText(writer, "name", structure.getName());
    writeElementText(writer, "description", structure.getDescription());
    writeOwner(writer, structure.getOwner());
    writePermissions(writer, structure.getPermissions());
    // Flag elements are written only when true; restore code must read their absence as false.
    if (structure.isEditRequiresParentIssuePermission()) {
      writeElementText(writer, "requireEditOnParent", "true");
    }
    if (structure.isArchived()) {
      writeElementText(writer, "archived", "true");
    }
  }

  private void writeOwner(XMLStreamWriter writer, ApplicationUser owner) throws XMLStreamException {
    // A null owner produces neither owner element; otherwise the encoded form and the structured
    // owner2 form are both written.
    if (owner != null) {
      writeOwnerCompatibly(writer, owner);
      writeOwnerForMigration(writer, owner);
    }
  }

  private void writeOwnerCompatibly(XMLStreamWriter writer, ApplicationUser owner) throws XMLStreamException {
    writeElementText(writer, "owner", new PermissionSubject.JiraUser(owner).toEncodedString());
  }

  private void writeOwnerForMigration(XMLStreamWriter writer, ApplicationUser owner) throws XMLStreamException {
    writer.writeStartElement("owner2");
    writeJiraUserSubject(writer, new PermissionSubject.JiraUser(owner));
    writer.writeEndElement();
  }

  private void writePermissions(@NotNull XMLStreamWriter writer, @NotNull List<PermissionRule> permissions) throws XMLStreamException{
    // Two parallel encodings are written: encoded rule strings under permissions and structured
    // rules under permissions2.
    writePermissionsCompatibly(writer, permissions);
    writePermissionsForMigration(writer, permissions);
  }

  private void writePermissionsCompatibly(@NotNull XMLStreamWriter writer, @NotNull List<PermissionRule> permissions) throws XMLStreamException{
    writer.writeStartElement("permissions");
    for (PermissionRule permission : permissions) {
      // Null rules are skipped silently here, while the structured writer also logs unknown rule
      // types.
      if (permission != null) {
        writeElementText(writer, "rule", permission.toEncodedString());
      }
    }
    writer.writeEndElement();
  }

  private void writePermissionsForMigration(@NotNull XMLStreamWriter writer, @NotNull List<PermissionRule> permissions) throws XMLStreamException {
    writer.writeStartElement("permissions2");
    for (PermissionRule rule : permissions) {
      // Only SetLevel and ApplyStructure rules have a structured form; any other non-null rule is
      // logged and left out of permissions2.
      if (rule instanceof PermissionRule.SetLevel) {
        writeSetLevelRule(writer, (PermissionRule.SetLevel) rule);
      } else if (rule instanceof PermissionRule.ApplyStructure) {
        writeApplyStructureRule(writer, (PermissionRule.ApplyStructure) rule);
      } else if (rule != null) {
        logger.warn("unknown permission rule " + rule);
      }
    }
    writer.writeEndElement();
  }

  private void writeSetLevelRule(@NotNull XMLStreamWriter writer, @NotNull PermissionRule.SetLevel rule) throws XMLStreamException {
    writer.writeStartElement("setLevel");
    PermissionLevel level = rule.getLevel();
    // A null level is written as serial 0; a null subject leaves setLevel with only the level
    // attribute.
    writer.writeAttribute("level", String.valueOf(level == null ? 0 : level.getSerial()));
    PermissionSubject subject = rule.getSubject();
    if (subject != null) {
      writePermissionSubject(writer, subject);
    }
    writer.writeEndElement();
  }

  private void writeApplyStructureRule(@NotNull XMLStreamWriter writer, @NotNull PermissionRule.ApplyStructure rule) throws XMLStreamException {
    writer.writeStartElement("applyStructure");
    Long structureId = rule.getStructureId();
    // A rule with no structure id produces an applyStructure element with no attribute.
    if (structureId != null) {
      writer.writeAttribute("structureId", structureId.toString());
    }
    writer.writeEndElement();
  }

  private void writeElementText(XMLStreamWriter writer, String element, String text) throws XMLStreamException {
    // Null or empty text writes nothing at all, so optional elements vanish from the output rather
    // than appearing empty.
    if (text != null && text.length() > 0 && element != null && element.length() > 0) {
      writer.writeStartElement(element);
      writer.writeCharacters(text);
      writer.writeEndElement();
    }
  }

  private void writeProps(XMLStreamWriter writer) throws XMLStreamException {
    if (!myBackupAppConfiguration)
      return;
    Map<String, String> properties = ((AOBasedPropertyService) myPropertyService).getAllProperties();
    // Drops the maintenance next-run time so a restore does not carry over this instance's
    // schedule.
    properties.remove(StructureMaintenanceManager.SCHEDULED_NEXT_RUN_TIME);
    writer.writeStartElement("properties");
    for (Map.Entry<String, String> e : properties.entrySet()) {
      writer.writeStartElement("property");
      writer.writeAttribute("name", e.getKey());
      writer.writeCharacters(e.getValue());
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writeVersionedForest(XMLStreamWriter writer, VersionedForest forest) throws XMLStreamException {
    // A null forest writes no forest element at all.
    if (forest == null)
      return;
    writer.writeStartElement("forest");
    writer.writeAttribute("version", String.valueOf(forest.getVersion().getVersion()));
    writeForest(writer, forest.getForest());
    writer.writeEndElement();
  }

  private void writeForest(XMLStreamWriter writer, Forest forest) throws XMLStreamException {
    // Wraps the raw forest so rows are read through the row manager without loading their items.
    writeForest(writer, new ManagerBackedItemForest(forest, myRowManager, ItemAccessMode.ITEM_NOT_NEEDED));
  }

  private void writeForest(XMLStreamWriter writer, ItemForest itemForest) throws XMLStreamException {
    // Elements are opened per row and left open so children nest inside their parent; depth -1
    // means nothing is open yet.
    int currentDepth = -1;
    Forest forest = itemForest.getForest();
    LongList ids = forest.getRows();
    IntList depths = forest.getDepths();
    int n = ids.size();
    for (int i = 0; i < n; i++) {
      long rowId = ids.get(i);
      int depth = depths.get(i);
      // Closes elements from the new depth up to the current one: with rows A(0), B(1), C(1),
      // D(0), C closes B, D closes C and A, and the final loop closes D.
      for (int j = depth; j <= currentDepth; j++)
        writer.writeEndElement();
      currentDepth = depth;
      StructureRow row;
      try {
        // Row id 0, or a row the manager cannot find, is written as a missing-row item carrying
        // only its row id.
        row = rowId == 0 ? null : itemForest.getRow(rowId);
      } catch (MissingRowException e) {
        row = null;
      }
      // false keeps the element open so rows at greater depth nest inside it; the depth loop above
      // closes it.
      writeRow(writer, rowId, row, false);
    }
    // Closes every element still open, counting currentDepth down to -1, so the forest element
    // ends balanced.
    while (currentDepth-- > -1)
      writer.writeEndElement();
  }

  private void writeRow(XMLStreamWriter writer, long rowId) throws XMLStreamException {
    StructureRow row;
    try {
      // Ids of zero or below are not looked up and are written as missing rows; this variant
      // closes its element at once because these rows have no children.
      row = rowId <= 0 ? null : myRowManager.getRow(rowId, ItemAccessMode.ITEM_NOT_NEEDED);
    } catch (MissingRowException e) {
      row = null;
    }
    writeRow(writer, rowId, row, true);
  }

  private void writeRow(XMLStreamWriter writer, long rowId, StructureRow row,
    boolean writeEndElement) throws XMLStreamException
  {
    if (row == null) {
      writeMissingRowStart(writer, rowId);
    } else {
      ItemIdentity itemId = row.getItemId();
      // The order of checks decides the element: core types (issue, generator, effector, folder,
      // project, component, version) come before the generic item test, and anything else falls
      // through to a plain item.
      if (CoreIdentities.isIssue(itemId))
        writeIssueRowStart(writer, row);
      else if (CoreIdentities.isGenerator(itemId))
        writeGeneratorRowStart(writer, row);
      else if (CoreIdentities.isEffector(itemId))
        writeEffectorRowStart(writer, row);
      else if ("com.almworks.jira.structure:type-folder".equals(itemId.getItemType()) && itemId.isLongId())
        writeFolderRowStart(writer, row);
      else if (CoreIdentities.isProject(itemId))
        writeProjectRowStart(writer, row);
      else if (CoreIdentities.isComponent(itemId))
        writeProjectConstantRowStart(writer, row, "component");
      else if (CoreIdentities.isVersion(itemId))
        writeProjectConstantRowStart(writer, row, "version");
      else if (isGenericItem(itemId))
        writeGenericItemRowStart(writer, row);
      else
        writeOtherItemRowStart(writer, row);
    }
    if (writeEndElement)
      writer.writeEndElement();
  }

  /**
   * Only the row id is known here, written as an attribute of a bare item element.
   */
  private void writeMissingRowStart(XMLStreamWriter writer, long rowId) throws XMLStreamException {
    writer.writeStartElement("item");
    writer.writeAttribute("rowId", String.valueOf(rowId));
  }

  private void writeIssueRowStart(XMLStreamWriter writer, StructureRow row) throws XMLStreamException {
    writeStartElementWithRowAttributesAndLongId(writer, "issue", row);
    // Key and summary are added only when the issue still exists; otherwise just the row and id
    // attributes remain.
    Issue issue = myIssueCache.getIssue(row.getItemId().getLongId());
    if (issue != null) {
      writeElementText(writer, "key", issue.getKey());
      writeElementText(writer, "summary", issue.getSummary());
    }
  }

  private void writeGeneratorRowStart(XMLStreamWriter writer, StructureRow row) throws XMLStreamException {
    writeStartElementWithRowAttributesAndLongId(writer, "generator", row);
    GeneratorSpec spec;
    try {
      // A generator that cannot be read is written with its row and id only, without module key or
      // parameters.
      spec = myGeneratorManager.getGenerator(row.getItemId().getLongId());
    } catch (StructureException e) {
      spec = null;
    }
    if (spec != null) {
      writeModuleKeyAndParameters(writer, spec.getModuleKey(), spec.getParameters());
    }
  }

  private void writeEffectorRowStart(XMLStreamWriter writer, StructureRow row) throws XMLStreamException {
    writeStartElementWithRowAttributesAndLongId(writer, "effector", row);
    // An effector that does not resolve is written with its row and id only.
    EffectorInstance instance = myItemResolver.resolveItem(row.getItemId(), EffectorInstance.class);
    if (instance != null) {
      writeModuleKeyAndParameters(writer, instance.getModuleKey(), instance.getParameters());
    }
  }

  private void writeModuleKeyAndParameters(XMLStreamWriter writer, String moduleKey, Map<String, Object> parameters)
    throws XMLStreamException
  {
    writeElementText(writer, "moduleKey", moduleKey);
    // Parameters are stored as JSON only when there are any; the map itself must not be null.
    if (!parameters.isEmpty())
      writeElementText(writer, "parameters", StructureUtil.toJson(parameters, myObjectMapper));
  }

  private void writeFolderRowStart(XMLStreamWriter writer, StructureRow row) throws XMLStreamException {
    writeStartElementWithRowAttributesAndLongId(writer, "folder", row);
    // A folder that does not resolve keeps only its row and id attributes.
    Folder folder = myItemResolver.resolveItem(row.getItemId(), Folder.class);
    if (folder != null) {
      writeElementText(writer, "name", folder.getName());
    }
  }

  private void writeProjectRowStart(XMLStreamWriter writer, StructureRow row) throws XMLStreamException {
    writeStartElementWithRowAttributesAndLongId(writer, "project", row);
    // The project lookup goes through the memoized cache shared with component and version rows.
    Project project = myProjectCache.la(row.getItemId().getLongId());
    if (project != null) {
      writeElementText(writer, "key", project.getKey());
      writeElementText(writer, "name", project.getName());
    }
  }

  private void writeProjectConstantRowStart(XMLStreamWriter writer, StructureRow row, String tagName)
    throws XMLStreamException
  {
    writeStartElementWithRowAttributesAndLongId(writer, tagName, row);
    // For components and versions the owning project's id, key and name are also stored, when the
    // project id is set and the project still exists.
    ProjectConstant pc = myItemResolver.resolveItem(row.getItemId(), ProjectConstant.class);
    if (pc != null) {
      writeElementText(writer, "name", pc.getName());
      Long projectId = pc.getProjectId();
      if (projectId != null) {
        writeElementText(writer, "projectId", projectId.toString());
        Project project = myProjectCache.la(projectId);
        if (project != null) {
          writeElementText(writer, "projectKey", project.getKey());
          writeElementText(writer, "projectName", project.getName());
        }
      }
    }
  }

  private void writeStartElementWithRowAttributesAndLongId(XMLStreamWriter writer, String element, StructureRow row)
      throws XMLStreamException
  {
    writer.writeStartElement(element);
    writeRowAttributes(writer, row);
    ItemIdentity itemId = row.getItemId();
    // The id attribute is written only for identities with a long id; other rows of these kinds
    // carry row attributes alone.
    if (itemId.isLongId())
      writer.writeAttribute("id", String.valueOf(itemId.getLongId()));
  }

  private void writeGenericItemRowStart(XMLStreamWriter writer, StructureRow row) throws XMLStreamException {
    writer.writeStartElement("item");
    writeRowAttributes(writer, row);
    ItemIdentity itemId = row.getItemId();
    // Generic items use the full itemId string rather than a numeric id attribute.
    writer.writeAttribute("itemId", itemId.toString());

    GenericItem item = myGenericItemManager.getItem(itemId);
    if (item != null) {
      // Recorded before writing details so its history is exported later; only items the manager
      // still returns are recorded.
      myWrittenGenericItems.put(itemId, item);
      writeElementText(writer, "name", item.getName());
      writeElementText(writer, "description", item.getDescription());
      if (!item.getParameters().isEmpty()) {
        writeElementText(writer, "parameters",
          StructureUtil.toJson(item.getParameters(), myObjectMapper));
        // Field definitions and values are collected only for items with parameters, since fields
        // are read through the item's parameters.
        processStructureFields(itemId.getItemType(), item);
      }
    }
  }

  private <T> void processStructureFields(String itemType, GenericItem genericItem) {
    GenericItemFieldAccessor fieldAccessor = myGenericItemFieldAccessorManager.getFieldAccessor(itemType, genericItem);
    List<StructureField<T>> fields = fieldAccessor.getFields();
    for (StructureField<T> field : fields) {
      // A custom field's definition is stored once per field id; values are recorded for every
      // field, custom or not, whenever the accessor returns a non-null value.
      if (field.isCustomField() && !myFieldsBackup.containsField(field.getId())) {
        StructureFieldProperties properties = field.getProperties();
        String serializedProperties = field.getType().serializeProperties(properties);
        myFieldsBackup.addField(field.getId(), field.getName(), field.getType().getInfo().getKey(), serializedProperties);
      }
      T fieldValue = fieldAccessor.getFieldValue(field);
      if (fieldValue != null) {
        // Each field value may yield several serialized-to-resolution pairs, all added to the
        // field backup under the field's type.
        field.getType().getSerializedToResolutionFieldValue(fieldValue, field, fieldAccessor.getConfig())
          .forEach((serializedValue, resolutionValue) -> myFieldsBackup.addFieldValue(field, serializedValue, resolutionValue));
      }
    }
  }

  private void writeStructureFields(XMLStreamWriter writer) throws XMLStreamException {
    // With no collected fields the structureFields element is left out entirely.
    if (myFieldsBackup.isEmpty()) {
      return;
    }
    writer.writeStartElement("structureFields");
    // One fieldInfo element per field type key, holding that type's field definitions followed by
    // its value mapping.
    Set<String> fieldTypes = myFieldsBackup.getFieldTypeKeys();
    for (String fieldType : fieldTypes) {
      writer.writeStartElement("fieldInfo");
      writer.writeAttribute("type", fieldType);
      writeFields(writer, myFieldsBackup.getFields(fieldType));
      writeValues(writer, myFieldsBackup.getValueMapping(fieldType));
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writeFields(XMLStreamWriter writer, Set<StructureFieldsBackup.Field> fields) throws XMLStreamException {
    for (StructureFieldsBackup.Field field : fields) {
      writer.writeStartElement("field");
      writer.writeAttribute("id", field.getId());
      writer.writeAttribute("name", field.getName());
      String serializedFieldProperties = field.getSerializedFieldProperties();
      // Properties appear only when the field type serialized some; an empty string is also
      // dropped by writeElementText().
      if (serializedFieldProperties != null) {
        writeElementText(writer, "properties", serializedFieldProperties);
      }
      writer.writeEndElement();
    }
  }

  private void writeValues(XMLStreamWriter writer, StructureFieldsBackup.ValueMapping valueMapping) throws XMLStreamException {
    Map<String, Object> serializedToResolutionValueMapping = valueMapping.getSerializedToResolutionValueMapping();
    for (Map.Entry<String, Object> mapping : serializedToResolutionValueMapping.entrySet()) {
      writer.writeStartElement("value");
      writeElementText(writer, "serializedValue", mapping.getKey());
      // String.valueOf turns a null resolution value into the text "null" rather than dropping the
      // element.
      writeElementText(writer, "resolutionValue", String.valueOf(mapping.getValue()));
      writer.writeEndElement();
    }
  }

  private void writeOtherItemRowStart(XMLStreamWriter writer, StructureRow row) throws XMLStreamException {
    writer.writeStartElement("item");
    writeRowAttributes(writer, row);
    ItemIdentity itemId = row.getItemId();
    writer.writeAttribute("itemId", itemId.toString());
    // Loop markers, missing-type items and the zero item get only their attributes; other items
    // also get a description and, when present, a URL from the attribute service.
    if (!CoreIdentities.isLoopMarker(itemId) && !"com.almworks.jira.structure:type-missing".equals(itemId.getItemType())
      && !ItemIdentity.ITEM_ZERO.equals(itemId))
    {
      ItemDisplayable displayable = StructureUtil.getItemDisplayable(row, myAttributeService);
      writeElementText(writer, "description", displayable.getDescription());
      String url = displayable.getUrl();
      if (url != null) {
        writeElementText(writer, "url", url);
      }
    }
  }

  private void writeRowAttributes(XMLStreamWriter writer, StructureRow row) throws XMLStreamException {
    // A non-positive row id, as with FAKE_ROW_ID, and zero semantics are both left out, so such
    // rows carry no row attributes.
    if (row.getRowId() > 0)
      writer.writeAttribute("rowId", String.valueOf(row.getRowId()));
    if (row.getSemantics() != 0)
      writer.writeAttribute("semantics", String.valueOf(row.getSemantics()));
  }

  private void writeManualAdjustments(XMLStreamWriter writer, long structureId) throws XMLStreamException {
    ManualAdjustments manualAdjustments = myAdjustmentService.getAdjustments(structureId);
    // A structure without adjustments gets no manualAdjustments element; null entries in the list
    // are skipped.
    if (manualAdjustments != null) {
      writer.writeStartElement("manualAdjustments");
      for (Adjustment adjustment : manualAdjustments.getAdjustments()) {
        if (adjustment != null)
          writeAdjustment(writer, adjustment, structureId);
      }
      writer.writeEndElement();
    }
  }

  private void writeAdjustment(XMLStreamWriter writer, @NotNull Adjustment adjustment, long structureId)
      throws XMLStreamException
  {
    writer.writeStartElement("adjustment");
    if (adjustment instanceof Adjustment.Add) {
      writer.writeAttribute("type", "add");
      writeAdd(writer, (Adjustment.Add) adjustment, structureId);
    } else if (adjustment instanceof Adjustment.Move) {
      writer.writeAttribute("type", "move");
      writeMove(writer, (Adjustment.Move) adjustment, structureId);
    } else {
      logger.warn("Unsupported adjustment #{} for structure #{}: {}", adjustment.getId(), structureId, adjustment);
    }
    writer.writeEndElement();
  }

  private void writeAdd(XMLStreamWriter writer, @NotNull Adjustment.Add add, long structureId) throws XMLStreamException {
    writer.writeStartElement("added");
    // The added fragment is a forest of its own, written nested inside the added element.
    writeForest(writer, add.getFragment());
    writer.writeEndElement();

    // Each anchor gets its own element even when it is a zero or missing identity, so all three
    // positions are always present.
    writeRowIdentity(writer, add.getUnder(), "under", structureId, add.getId());
    writeRowIdentity(writer, add.getAfter(), "after", structureId, add.getId());
    writeRowIdentity(writer, add.getBefore(), "before", structureId, add.getId());
  }

  private void writeMove(XMLStreamWriter writer, @NotNull Adjustment.Move move, long structureId) throws XMLStreamException {
    writeRowIdentity(writer, move.getMoved(), "moved", structureId, move.getId());
    writeRowIdentity(writer, move.getUnder(), "under", structureId, move.getId());
    writeRowIdentity(writer, move.getAfter(), "after", structureId, move.getId());
    writeRowIdentity(writer, move.getBefore(), "before", structureId, move.getId());
  }

  private void writeRowIdentity(XMLStreamWriter writer, @NotNull RowIdentity rowIdentity, @NotNull String name, long structureId, long adjId)
      throws XMLStreamException
  {
    writer.writeStartElement(name);
    // Zero and missing identities become empty marker elements; simple ones wrap a fully written
    // row; any other kind leaves the named element empty and is logged.
    if (rowIdentity instanceof RowIdentity.Zero) {
      writer.writeEmptyElement("zero");
    } else if (rowIdentity instanceof RowIdentity.Missing) {
      writer.writeEmptyElement("missing");
    } else if (rowIdentity instanceof RowIdentity.Simple) {
      writer.writeStartElement("rowId");
      writeRow(writer, ((RowIdentity.Simple) rowIdentity).getRowId());
      writer.writeEndElement();
    } else if (rowIdentity instanceof ItemPath) {
      writeItemPath(writer, (ItemPath) rowIdentity, structureId, adjId);
    } else {
      logger.warn("Unsupported row identity in adjustment #{} for structure #{}: {}", adjId, structureId, rowIdentity);
    }
    writer.writeEndElement();
  }

  private void writeItemPath(XMLStreamWriter writer, @NotNull ItemPath itemPath, long structureId, long adjId)
      throws XMLStreamException
  {
    writer.writeStartElement("itemPath");
    for (ItemPath.RowSpec spec : itemPath.getPath()) {
      if (spec instanceof ItemPath.RowIdSpec) {
        writer.writeStartElement("rowId");
        writeRow(writer, ((ItemPath.RowIdSpec) spec).getRowId());
        writer.writeEndElement();
      } else if (spec instanceof ItemPath.ItemIdSpec) {
        ItemPath.ItemIdSpec iis = (ItemPath.ItemIdSpec) spec;
        writer.writeStartElement("itemId");
        if (iis.isPersistent())
          writer.writeAttribute("persistent", "true");
        // The row id argument 0 is unused because a row is supplied; the ShallowRow's negative id
        // hides the rowId attribute while its semantics are still written when non-zero.
        writeRow(writer, 0, new ShallowRow(FAKE_ROW_ID, iis.getItemId(), iis.getSemantics()), true);
        writer.writeEndElement();
      } else {
        // Unknown path steps are logged and skipped, so the written path can be shorter than the
        // stored one.
        logger.warn("Unsupported row spec in adjustment #{} for structure #{}: {}", adjId, structureId, spec);
      }
    }
    writer.writeEndElement();
  }

  private void writeFavorites(XMLStreamWriter writer) throws XMLStreamException {
    if (!myBackupFavorites)
      return;
    writer.writeStartElement("favorites");
    for (Map.Entry<String, LongArray> e : myFavoriteManager.getAllFavorites().entrySet()) {
      // Users with none of their favorites in the filter get no user element; the inner check then
      // drops favorites outside the filter.
      if (!shouldBackupAnyStructure(e.getValue()))
        continue;
      writer.writeStartElement("user");
      writer.writeAttribute("name", e.getKey());
      for (LongIterator it : e.getValue()) {
        if (!shouldBackupStructure(it.value()))
          continue;
        writer.writeStartElement("structure");
        writer.writeAttribute("id", String.valueOf(it.value()));
        writer.writeEndElement();
      }
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writeHistory(XMLStreamWriter writer, Map<Long, Integer> versionMap) throws XMLStreamException {
    writer.writeStartElement("histories");
    for (Map.Entry<Long, Integer> e : versionMap.entrySet()) {
      long structureId = e.getKey();
      int fversion = e.getValue();
      assert structureId > 0L && fversion >= 0;
      assert shouldBackupStructure(structureId);
      // Only structures with a forest version above zero have history to export; version 0 gets no
      // history element.
      if (fversion > 0)
        writeHistory(writer, structureId, fversion);
    }
    writer.writeEndElement();
  }

  private void writeHistory(XMLStreamWriter writer, long structureId, int version) throws XMLStreamException {
    // Single-element arrays let the anonymous consumer update the highest version seen and pass
    // out a write error.
    final int[] lastVersion = new int[] {0};
    final XMLStreamException[] thrown = new XMLStreamException[1];
    final HistoryConsumer consumer = new HistoryConsumer() {
      @Override
      public boolean consume(HistoryEntry entry) {
        try {
          writeHistoryEntry(writer, entry);
          lastVersion[0] = Math.max(lastVersion[0], entry.getVersion());
          return true;
        } catch (XMLStreamException e) {
          thrown[0] = e;
          return false;
        }
      }
    };
    writer.writeStartElement("history");
    writer.writeAttribute("structure", String.valueOf(structureId));
    for (int i = 0; true; ) {
      // Each pass requests entries from the last version written up to version + 1: for version
      // 50, if a pass ends at 47, the next pass starts from 47.
      myHistoryService.getHistoryEntries(structureId, lastVersion[0], version + 1, consumer);
      if (thrown[0] != null)
        throw thrown[0];
      // Stops once the expected version is reached, or when a pass wrote no entries at all.
      if (lastVersion[0] >= version || lastVersion[0] == 0)
        break;
      // handle the strange case of last version being > 0 but less than expected when there are no more entries
      if (i == 10) {
        logger.warn(String.format("gave up waiting for history entries, structureId = %d, lastVersion = %d, version = %d",
          structureId, lastVersion[0], version));
        break;
      }
      try {
        Thread.sleep(1000);
        i++;
      } catch (InterruptedException e) {
        logger.warn(String.format("interrupted while waiting for history entries, structureId = %d, lastVersion = %d, version = %d",
          structureId, lastVersion[0], version));
        // Restores the interrupt flag and stops waiting, keeping the entries written so far.
        Thread.currentThread().interrupt();
        break;
      }
    }
    writer.writeEndElement();
  }

  private void writeHistoryEntry(XMLStreamWriter writer, HistoryEntry entry) throws XMLStreamException {
    writer.writeStartElement("entry");
    writer.writeAttribute("version", String.valueOf(entry.getVersion()));
    writer.writeAttribute("prevVersion", String.valueOf(entry.getPrevVersion()));
    myCalendar.setTimeInMillis(entry.getTimestamp());
    // The timestamp is stored in ISO 8601 form with the calendar's default time zone offset.
    writeElementText(writer, "timestamp", DatatypeConverter.printDateTime(myCalendar));
    if (entry.getUserKey() != null)
      writeElementText(writer, "userkey", entry.getUserKey());
    if (entry.getSynchronizer() != null)
      writeElementText(writer, "synchronizer", String.valueOf(entry.getSynchronizer()));

    for (HistoryEntry.Change change : entry.getChanges()) {
      writer.writeStartElement("change");
      writeElementText(writer, "operation", change.getOperation().getExternalName());
      writer.writeStartElement("forest");
      // The forest touched by the change is written nested, followed by the source and destination
      // positions as row lists.
      writeForest(writer, change.getForest());
      writer.writeEndElement();
      writeRows(writer, change.getPathFrom(), "parentPath", "type", "source");
      writeRows(writer, change.getAfterFrom(), "precedingSibling", "type", "source");
      writeRows(writer, change.getPathTo(), "parentPath", "type", "destination");
      writeRows(writer, change.getAfterTo(), "precedingSibling", "type", "destination");
      // Direction is written only when non-zero; originalRows gets no attribute because both attr
      // and value are null.
      if (change.getDirection() != 0)
        writeElementText(writer, "direction", String.valueOf(change.getDirection()));
      writeRows(writer, change.getOriginalRows(), "originalRows", null, null);
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writeRows(XMLStreamWriter writer, LongList rowIds, String name, String attr, String value)
    throws XMLStreamException
  {
    // Null or empty lists produce no element; each row is otherwise written as a closed element
    // since these rows have no children here.
    if (rowIds == null || rowIds.isEmpty())
      return;
    writer.writeStartElement(name);
    if (attr != null && value != null)
      writer.writeAttribute(attr, value);
    for (LongIterator it : rowIds)
      writeRow(writer, it.value());
    writer.writeEndElement();
  }

  private boolean isGenericItem(ItemIdentity itemId) {
    // Generic items must have long ids, which writeGenericItemHistory() depends on when it writes
    // itemLongId.
    if (!itemId.isLongId())
      return false;
    StructureItemType<?> itemTypeModule = myExtensionService.getStructureItemTypes().getItemType(itemId.getItemType());
    if (itemTypeModule instanceof GenericItemType)
      return true;
    // if the item type module doesn't exist anymore, still accept types known to the generic item manager
    return itemTypeModule == null && myKnownGenericItemTypes.get().contains(itemId.getItemType());
  }

  private File prepareFile() throws IOException {
    File file = getTargetFile();
    // Repeats the check from setFile(); the parent directory is created when missing and rejected
    // when it exists as a plain file.
    if (!file.isAbsolute())
      throw new IOException("cannot backup to a non-absolute path");
    File dir = file.getParentFile();
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        throw new IOException("cannot create directory " + dir);        
      } 
    } else if (!dir.isDirectory()) {
      throw new IOException(dir + " is not a directory");
    }
    return file;
  }

  private void writeConfiguration(XMLStreamWriter writer) throws XMLStreamException {
    if (!myBackupAppConfiguration)
      return;
    writer.writeStartElement("configuration");
    writeEnabledProjectsConfiguration(writer);
    // Every permission in CoreAppPermissions.ALL is written, including who may use it.
    for (StructureAppPermission p : CoreAppPermissions.ALL) {
      writePluginPermission(writer, p);
    }
    writer.writeEndElement();
  }

  private void writeEnabledProjectsConfiguration(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartElement("enabledForProjects");
    // The all flag is written as "true" or "false", so unlike optional elements it is always
    // present.
    writeElementText(writer, "all", Boolean.toString(myStructureConfiguration.isEnabledForAllProjects()));
    List<Project> pickedProjects = myStructureConfiguration.getPickedProjects();
    if (!pickedProjects.isEmpty()) {
      writer.writeStartElement("projects");
      for (Project project : pickedProjects) {
        writeProject(writer, project);
      }
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writeProject(XMLStreamWriter writer, Project project) throws XMLStreamException {
    // Projects without an id are skipped entirely.
    if (project.getId() == null) {
      return;
    }
    writer.writeStartElement("project");
    writer.writeAttribute("id", project.getId().toString());
    writeElementText(writer, "key", project.getKey());
    writeElementText(writer, "name", project.getName());
    writer.writeEndElement();
  }

  private void writePluginPermission(XMLStreamWriter writer, StructureAppPermission permission) throws XMLStreamException {
    writer.writeStartElement("permission");
    writer.writeAttribute("name", permission.getKey());
    boolean anyone = myStructureConfiguration.isAllowedForAnyone(permission);
    writeElementText(writer, "anyone", Boolean.toString(anyone));
    List<PermissionSubject> subjects = myStructureConfiguration.getPermissionSubjects(permission);
    if (!subjects.isEmpty()) {
      writer.writeStartElement("subjects");
      for (PermissionSubject permissionSubject : subjects) {
        writePermissionSubject(writer, permissionSubject);
      }
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void writePermissionSubject(XMLStreamWriter writer, PermissionSubject subject) throws XMLStreamException {
    if (subject instanceof PermissionSubject.Anyone) {
      writeAnyoneSubject(writer);
    } else if (subject instanceof PermissionSubject.JiraUser) {
      writeJiraUserSubject(writer, (PermissionSubject.JiraUser) subject);
    } else if (subject instanceof PermissionSubject.JiraGroup) {
      writeJiraGroupSubject(writer, (PermissionSubject.JiraGroup) subject);
    } else if (subject instanceof PermissionSubject.ProjectRole) {
      writeProjectRoleSubject(writer, (PermissionSubject.ProjectRole) subject);
    } else {
      // Unknown subject types are logged and produce no element.
      logger.warn("unknown permission subject of type " + subject.getClass());
    }
  }

  private void writeAnyoneSubject(XMLStreamWriter writer) throws XMLStreamException {
    writer.writeStartElement("anyone");
    writer.writeEndElement();
  }

  private void writeJiraUserSubject(XMLStreamWriter writer, PermissionSubject.JiraUser user) throws XMLStreamException {
    writer.writeStartElement("user");
    writeElementText(writer, "key", user.getUserKey());
    writeElementText(writer, "name", user.getUserName());
    writer.writeEndElement();
  }

  private void writeJiraGroupSubject(XMLStreamWriter writer, PermissionSubject.JiraGroup group) throws XMLStreamException {
    writer.writeStartElement("group");
    writeElementText(writer, "name", group.getGroupName());
    writer.writeEndElement();

  }

  private void writeProjectRoleSubject(XMLStreamWriter writer, PermissionSubject.ProjectRole projectRole) throws XMLStreamException {
    Project project;
    // Project id 0 means a role not tied to one project, so only the role is written; a project or
    // role that no longer exists drops the whole subject with a warning.
    if (projectRole.getProjectId() != 0) {
      project = myProjectManager.getProjectObj(projectRole.getProjectId());
      if (project == null) {
        logger.warn("could not find project with id {}", projectRole.getProjectId());
        return;
      }
    } else {
      project = null;
    }
    ProjectRole role = myProjectRoleManager.getProjectRole(projectRole.getRoleId());
    if (role == null) {
      logger.warn("could not find role with id {}", projectRole.getRoleId());
      return;
    }
    writer.writeStartElement("projectRole");
    if (project != null) {
      writeProject(writer, project);
    }
    writeRole(writer, role);
    writer.writeEndElement();
  }

  private void writeRole(XMLStreamWriter writer, ProjectRole role) throws XMLStreamException {
    // A role without an id writes nothing, leaving the projectRole element with at most its
    // project.
    if (role.getId() == null) {
      return;
    }
    writer.writeStartElement("role");
    writer.writeAttribute("id", role.getId().toString());
    writeElementText(writer, "name", role.getName());
    writer.writeEndElement();
  }

  private void writeDarkFeatures(XMLStreamWriter writer) throws XMLStreamException {
    if (!myBackupAppConfiguration)
      return;
    writer.writeStartElement("darkFeatures");
    for (String key : DarkFeaturesHelper.listKeys()) {
      // Only dark features with a non-empty value are stored.
      String value = DarkFeatures.getApplicationProperty(key);
      if (value != null && !value.isEmpty()) {
        writer.writeStartElement("property");
        writer.writeAttribute("key", key);
        writer.writeCharacters(value);
        writer.writeEndElement();
      }
    }
    writer.writeEndElement();
  }

  private void writeAttributeSettings(XMLStreamWriter writer) throws XMLStreamException {
    if (!myBackupAppConfiguration)
      return;
    AttributeSensitivitySettings settings = myStructureConfiguration.getAttributeSensitivitySettings();
    writer.writeStartElement("attributeSettings");
    writeElementText(writer, "sensitivityMode", String.valueOf(settings.getSensitivityMode().getCode()));
    writer.writeStartElement("nonSensitiveAttributes");
    for (AttributeSpec nonSensitiveAttribute : settings.getNonSensitiveAttributes()) {
      // Each non-sensitive attribute is stored as JSON of its REST form.
      writeElementText(writer, "spec", StructureUtil.toJson(RestAttributeSpec.toRest(nonSensitiveAttribute), myObjectMapper));
    }
    writer.writeEndElement();
    writer.writeEndElement();
  }

  private void writeExtensions(XMLStreamWriter writer) throws XMLStreamException {
    // An empty extension set skips the section; null means every provider is included.
    boolean noExtensionToBackup = myBackupExtensions != null && myBackupExtensions.isEmpty();
    if (noExtensionToBackup)
      return;

    Map<String, StructureBackupProvider> providers = myExtensionService.getStructureBackupProviders().getProvidersByApp();
    // With no registered providers the extensions element is not written at all.
    if (providers.isEmpty())
      return;

    writer.writeStartElement("extensions");
    for (Map.Entry<String, StructureBackupProvider> entry : providers.entrySet()) {
      String appKey = entry.getKey();
      if (!shouldBackupExtension(appKey)) {
        continue;
      }

      StructureBackupProvider provider = entry.getValue();
      writer.writeStartElement("extension");
      writer.writeAttribute("key", appKey);
      // The plugin version of each app is stored so its restore code can tell which format it
      // wrote.
      writer.writeAttribute("version", CommonUtil.getPluginVersion(appKey));
      BackupWriterImpl backupWriter = new BackupWriterImpl(writer);
      try {
        // Providers write through a wrapper that tracks open elements, and receive the structure
        // filter, which is null when all structures are included.
        provider.backup(backupWriter, myBackupStructureIds);
      } catch (Exception e) {
        logger.warn("failed to backup {} data", appKey);
        // Any provider failure aborts the whole backup through this unchecked exception, which
        // backup() logs as an extension problem.
        throw new ExtensionWritingException(e);
      }
      if (backupWriter.getDepth() > 0) {
        // close the elements the provider left open
        logger.warn("{} closing tags are missing in {} backup", backupWriter.getDepth(), appKey);
        // Closing through the wrapper brings its depth back to zero, so the extension element and
        // everything after it stay well-formed.
        for (int i = 0, depth = backupWriter.getDepth(); i < depth; i++) {
          backupWriter.writeEndElement();
        }
      }
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  private void processGenericItemHistoryFields(Collection<ItemIdentity> genericItems) {
    if (!myBackupGenericItemHistory)
      return;
    // Old and new versions of each item in history are scanned too, so field values found only in
    // earlier versions are still in the structureFields section.
    myGenericItemHistoryManager.loadRecordsForItems(genericItems, record -> {
      if (record.getOldItem() != null) {
        processStructureFields(record.getItemId().getItemType(), record.getOldItem());
      }
      processStructureFields(record.getItemId().getItemType(), record.getNewItem());
    });
  }

  private void writeGenericItemHistory(XMLStreamWriter writer) throws XMLStreamException, StructureException {
    if (!myBackupGenericItemHistory)
      return;

    writer.writeStartElement("genericItemHistory");
    // History is reloaded for the same items collected while writing forests, so only generic
    // items present in backed-up structures have history here.
    myGenericItemHistoryManager.loadRecordsForItems(myWrittenGenericItems.keySet(), record -> {
      try {
        writer.writeStartElement("historyRecord");
        writer.writeAttribute("itemLongId", String.valueOf(record.getItemId().getLongId()));
        writer.writeAttribute("itemTypeId", record.getItemId().getItemType());
        writer.writeAttribute("isCreate", String.valueOf(record.isCreate()));
        writer.writeAttribute("timestamp", String.valueOf(record.getTimestamp()));
        if (record.getAuthorKey() != null) {
          writer.writeAttribute("author", record.getAuthorKey());
        }

        GenericItem item = myWrittenGenericItems.get(record.getItemId());
        // The structure attribute comes from the item as written in the forest, not from the
        // history record.
        Long structureId = item == null ? null : item.getOwningStructure();
        if (structureId != null) {
          writer.writeAttribute("structure", String.valueOf(structureId));
        }

        if (record.getOldItem() != null) {
          writeElementText(writer, "oldName", record.getOldItem().getName());
          writeElementText(writer, "oldDescription", record.getOldItem().getDescription());
          // Old values appear only for updates; creations have only the new name, description and
          // parameters.
          writeElementText(writer, "oldParams", StructureUtil.toJson(record.getOldItem().getParameters()));
        }
        writeElementText(writer, "newName", record.getNewItem().getName());
        writeElementText(writer, "newDescription", record.getNewItem().getDescription());
        writeElementText(writer, "newParams", StructureUtil.toJson(record.getNewItem().getParameters()));

        writer.writeEndElement();
      } catch (XMLStreamException e) {
        throw new StructureRuntimeException(e);
      }
    });
    writer.writeEndElement();
  }

  private boolean shouldBackupExtension(String extensionKey) {
    // No extension filter means every app key passes.
    return myBackupExtensions == null || myBackupExtensions.contains(extensionKey);
  }

  /**
   * Unchecked so provider failures pass through writeExtensions() and writeBackup(), which declare
   * only XML and Structure exceptions.
   */
  private class ExtensionWritingException extends RuntimeException {
    public ExtensionWritingException(Throwable cause) {
      super(cause);
    }
  }
}
