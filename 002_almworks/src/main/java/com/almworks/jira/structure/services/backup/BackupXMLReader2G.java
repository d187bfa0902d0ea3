/*
 * Restores structure plugin data from a backup XML file, either plain or packed as the single
 * entry of a zip, by streaming it with a Javolution pull parser and handing each decoded item to a
 * BackupXMLReaderCallback. read() makes two passes. The first checks the root tag and version and
 * parses to the end, so a malformed file fails before any callback runs. The second routes each
 * top-level section to a reader guarded by the setter flags. Structure forests have their issue
 * ids resolved and mapped to rows through the callback, and only structures the callback accepts
 * are recorded in myValidStructuresVersions. Later synchronizers and histories are kept only for
 * those ids, and problems are gathered in the errors container, which is readable after reading
 * together with names and versions.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSetBuilder;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.db.StructureDatabaseProvider;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services.SynchronizerDefinition;
import com.almworks.jira.structure.services2g.entity.StructureAO;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.IssueKey;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLStreamConstants;

import javolution.text.CharArray;
import javolution.xml.stream.XMLInputFactory;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * Instances are configured through chained setters before read(). Every flag defaults to false and
 * the selection to null, so an unconfigured reader restores only structures, for all ids. The
 * result maps are never cleared, so a second read() on the same instance adds to what the first
 * left.
 */
public class BackupXMLReader2G {
  /**
   * Number of history entries collected for one structure before they are handed to
   * processHistoryEntries2G in one call; the remainder goes out in a final call.
   */
  private static final int HISTORY_ENTRIES_PER_CALL = 1000;
  /**
   * Running total of favorite ids, across users, at which the buffered user map is flushed to
   * processFavorites. A batch can exceed it because a user's whole list is added before the check.
   */
  private static final int FAVORITE_ENTRIES_PER_CALL = 10000;

  /**
   * Maps structure id to forest version for each structure that processStructure accepted.
   * Synchronizers and histories of ids absent here are dropped.
   */
  private final LongIntHppcOpenHashMap myValidStructuresVersions = new LongIntHppcOpenHashMap();
  /**
   * Maps id to name for every structure read with a non-empty name. Names are recorded before
   * validation, so this also holds structures that were later rejected.
   */
  private final Map<Long, String> myStructureNames = new HashMap<Long, String>();
  /**
   * Caches issue id to the id returned by the callback's resolveIssue. It is shared by structure
   * forests and history forests, so each backup issue is resolved once per read; a value of 0
   * marks an issue that was not found.
   */
  private final Map<Long, Long> myIssueResolutionMap = new HashMap<Long, Long>();
  private final ErrorsContainerImpl myErrorsContainer = new ErrorsContainerImpl();
  /**
   * Per-depth stacks for readForest: index d holds the id, key and summary of the open issue
   * element at depth d. They are reused and cleared at the start of each forest.
   */
  private final List<Long> myIdStack = new ArrayList<Long>();
  private final List<String> myKeyStack = new ArrayList<String>();
  private final List<String> mySummaryStack = new ArrayList<String>();

  private final File myFile;
  /**
   * True when the backup format version is "0.4", where users are stored as user names that must
   * be migrated to user keys.
   */
  private boolean myUsersAsUserNames;

  private boolean myReadProperties;
  /**
   * Ids to restore, where null means every structure. The selection also filters synchronizers,
   * favorites, view associations and histories.
   */
  private Set<Long> mySelectedStructureIds;
  private boolean myReadPermissions;
  private boolean myReadSynchronizers;
  private boolean myReadHistories;
  private boolean myReadFavorites;
  private boolean myReadViews;
  private boolean myReadViewPermissions;
  private boolean myReadViewsAssociations;
  private boolean myReadPerspectives;

  private final BackupXMLReaderCallback myCallback;
  private final Logger myLogger;
  private final StructureDatabaseProvider myDbProvider;

  /**
   * A null logger is replaced by a no-op logger, so the log helpers never need a null check.
   */
  public BackupXMLReader2G(File file, BackupXMLReaderCallback callback, @Nullable Logger logger, StructureDatabaseProvider dbProvider) {
    myFile = file;
    myCallback = callback;
    myLogger = logger == null ? NOPLogger.NOP_LOGGER : logger;
    myDbProvider = dbProvider;
  }

  public BackupXMLReader2G setReadProperties(boolean readProperties) {
    myReadProperties = readProperties;
    return this;
  }

  public BackupXMLReader2G setSelectedStructureIds(Set<Long> selectedStructureIds) {
    mySelectedStructureIds = selectedStructureIds;
    return this;
  }

  public BackupXMLReader2G setReadPermissions(boolean readPermissions) {
    myReadPermissions = readPermissions;
    return this;
  }

  public BackupXMLReader2G setReadSynchronizers(boolean readSynchronizers) {
    myReadSynchronizers = readSynchronizers;
    return this;
  }

  public BackupXMLReader2G setReadHistories(boolean readHistories) {
    myReadHistories = readHistories;
    return this;
  }

  public boolean getReadHistories() {
    return myReadHistories;
  }

  public BackupXMLReader2G setReadFavorites(boolean readFavorites) {
    myReadFavorites = readFavorites;
    return this;
  }

  public BackupXMLReader2G setReadViews(boolean readViews) {
    myReadViews = readViews;
    return this;
  }

  public BackupXMLReader2G setReadViewPermissions(boolean readViewPermissions) {
    myReadViewPermissions = readViewPermissions;
    return this;
  }

  public BackupXMLReader2G setReadViewsAssociations(boolean readViewsAssociations) {
    myReadViewsAssociations = readViewsAssociations;
    return this;
  }

  public BackupXMLReader2G setReadPerspectives(boolean readPerspectives) {
    myReadPerspectives = readPerspectives;
    return this;
  }

  @Override
  public String toString() {
    return "[Backup XML Reader]";
  }

  private void logInfo(String message) {
    myLogger.info(message);
  }

  private void logWarn(String message) {
    myLogger.warn(message);
  }

  private void logWarn(String message, Exception e) {
    myLogger.warn(message, e);
  }

  private void logError(String message, Exception e) {
    myLogger.error(message, e);
  }

  /**
   * See {@link BackupXMLReaderCallback} for extended description
   *
   * @throws IllegalStateException if backup file is not specified
   * @throws IOException           if backup file has unsupported format or XML error
   */
  public void read() throws IOException {
    logWarn(this + " reading backup data from " + myFile);

    // Every stream opened for the file is added here, so the finally block can close the whole
    // chain, including the zip and buffered layers.
    List<InputStream> streams = new ArrayList<InputStream>();
    boolean startedReading = false;
    try {
      XMLStreamReader reader = openXml(streams, myFile);
      // First pass: checks the root tag and version (0.3 files are rejected here) and parses to
      // the end. A malformed file therefore fails before beforeRead is called, and no callback
      // sees partial data.
      validateXml(reader, false);
      while (reader.hasNext()) {
        reader.next();
      }
      // Streams from the first pass are closed and removed, so the finally block only closes those
      // of the second pass.
      Util.close(streams);
      streams.clear();
      logInfo(this + " file check passed");
      myCallback.beforeRead();
      // Set right after beforeRead, so afterRead runs exactly when beforeRead did, even if the
      // second pass throws.
      startedReading = true;
      // Second pass: the file is reopened from the start because the first reader was consumed to
      // the end.
      reader = openXml(streams, myFile);
      doReadXml(reader);
    } catch (XMLStreamException e) {
      logError(this + " had problems reading from " + myFile, e);
      throw new IOException("error reading XML from backup file", e);
    } finally {
      Util.close(streams);
      // Exceptions from afterRead are logged and swallowed, so they cannot replace an exception
      // thrown by the reading itself.
      if (startedReading)
        try {
          myCallback.afterRead();
        } catch (Exception e) {
          logError(this + " exception occured after reading was finished", e);
        }
    }
  }

  /**
   * Scans until the end of the document; the first start element is the root and selects the
   * format. A "structure-backup" root is read by readV04V23, while the older "structure" root and
   * anything else raise XMLStreamException, which read() turns into IOException.
   */
  private void doReadXml(XMLStreamReader reader) throws XMLStreamException {
    while (reader.getEventType() != XMLStreamConstants.END_DOCUMENT) {
      if (reader.next() == XMLStreamConstants.START_ELEMENT) {
        CharArray sname = reader.getLocalName();
        if (sname.equals("structure")) {
          throw new XMLStreamException("structure backup format is too old");
        } else if (sname.equals("structure-backup")) {
          readV04V23(reader);
        } else {
          throw new XMLStreamException("bad format at " + reader.getLocation());
        }
      }
    }
  }

  /**
   * Only a valid structure reaches the callback, and only one the callback reports success for is
   * recorded with its version. An invalid one is logged, and for a missing name or a bad forest it
   * is also reported to the errors container.
   */
  private void processStructure(StructureBeanForestVersion beanForestVersion, Set<String> projectKeys) {
    StructureBean structureBean = beanForestVersion.structureBean;
    if (isStructureAndForestValid(structureBean, beanForestVersion.forest)) {
      boolean success = myCallback.processStructure(structureBean, beanForestVersion.forest, beanForestVersion.version, projectKeys);
      if (success)
        myValidStructuresVersions.put(structureBean.getId(), beanForestVersion.version);
    } else {
      logWarn("invalid structure " + beanForestVersion.structureBean.getId());
    }
  }

  /**
   * Checks, in order, a non-null id, a non-null name, and a forest for which
   * ArrayForest.getDiagnostics returns null. The first failure is logged and, except for a missing
   * id, reported under the structure id.
   */
  private boolean isStructureAndForestValid(StructureBean structureBean, Forest forest) {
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
    String diagnostics = ArrayForest.getDiagnostics(forest);
    if (diagnostics != null) {
      String msg = this + " not processing structure " + id + " due to problems with the forest: " + diagnostics;
      logWarn(msg);
      myErrorsContainer.reportStructureOtherProblem(id, msg);
      return false;
    }
    return true;
  }

  /**
   * The version attribute is mandatory, and validateXml has already limited it to "0.4" or "2.3".
   * Each child section of the root is routed by name; a section whose flag is off, or whose name
   * is unknown, gets no handler here.
   */
  private void readV04V23(final XMLStreamReader reader) throws XMLStreamException {
    CharArray version = getMandatoryAttribute(reader, "version");
    myUsersAsUserNames = version.equals("0.4");
    logInfo(this + " reading from backup format version " + version);
    new SectionReader("structure-backup", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        // Structures are read regardless of flags, while view associations need both the views
        // flag and the associations flag. Sections are handled in file order, so synchronizers and
        // histories only find structures that appeared earlier in the file.
        if (myReadProperties && name.equals("properties"))
          readProperties(reader);
        else if (name.equals("structures"))
          readStructures(reader);
        else if (myReadSynchronizers && name.equals("synchronizers"))
          readSynchronizers(reader);
        else if (myReadFavorites && name.equals("favorites"))
          readFavorites(reader);
        else if (myReadHistories && name.equals("histories"))
          readHistories(reader);
        else if (myReadViews && name.equals("views"))
          readViews(reader);
        else if (myReadViews && myReadViewsAssociations && name.equals("viewAssociations"))
          readViewAssociations(reader);
        else if (myReadPerspectives && name.equals("perspectives"))
          readPerspectives(reader);
      }
    }.read();
  }

  /**
   * Collects every property element's name attribute and text into one map, which is passed to
   * processProperties once. A repeated name keeps the last value, and a property without a name
   * attribute aborts with XMLStreamException.
   */
  private void readProperties(final XMLStreamReader reader) throws XMLStreamException {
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
   * The whole structures section is parsed inside myDbProvider.manualIDsProcessing for
   * StructureAO, and XMLStreamException is allowed to pass out of the callable.
   * afterStructuresRead is called in finally, so it runs even when parsing fails.
   */
  private void readStructures(final XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing structures");
    try {
      myDbProvider.manualIDsProcessing(StructureAO.class, new CallableE<Void, XMLStreamException>() {
        @Override
        public Void call() throws XMLStreamException {
          new SectionReader("structures", reader) {
            protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
              if (name.equals("structure")) {
                // A structure outside the selection is not decoded, processed or named; only its
                // id attribute is read.
                if (isStructureSkipped(reader, "id"))
                  return;
                // readForest fills this set with the project key of every issue key in the forest,
                // and the set is passed with the structure to the callback.
                Set<String> projectKeys = new HashSet<String>();
                BackupXMLReader2G.StructureBeanForestVersion structureBeanForestVersion = readStructureForest2G(reader, projectKeys);
                processStructure(structureBeanForestVersion, projectKeys);
              }
            }
          }.read();
          return null;
        }
      });
    } finally {
      myCallback.afterStructuresRead();
    }
  }

  /**
   * Reads the structure id from the given attribute. A missing or non-numeric attribute raises
   * XMLStreamException rather than causing a skip.
   */
  private boolean isStructureSkipped(XMLStreamReader reader, String structureIdAttrName) throws XMLStreamException {
    final long id = getMandatoryLongAttribute(reader, structureIdAttrName);
    return isStructureSkipped(id);
  }

  /**
   * With no selection nothing is skipped; otherwise any id not in the set is skipped.
   */
  private boolean isStructureSkipped(long id) {
    return mySelectedStructureIds != null && !mySelectedStructureIds.contains(id);
  }

  /**
   * Builds the bean from the child elements. Name, description, requireEditOnParent and archived
   * are taken as text, owner and permission rules are decoded using myUsersAsUserNames, and the
   * forest element supplies both the forest and its version. Parse failures of the owner or of
   * rules are reported under the structure id and leave those values unset or omitted.
   */
  private StructureBeanForestVersion readStructureForest2G(final XMLStreamReader reader, final Set<String> projectKeys) throws XMLStreamException {
    final StructureBean structureBean = new StructureBean();
    final long id = getMandatoryLongAttribute(reader, "id");

    // Routes problem messages from readPermissions into the errors container under this structure
    // id.
    final La<String, Void> exceptionsCollector = new La<String, Void>() {
      @Override
      public Void la(String argument) {
        myErrorsContainer.reportStructureOtherProblem(id, argument);
        return null;
      }
    };

    logInfo(this + " processing structure " + id);
    // One-element arrays let the anonymous section reader hand back the forest and version. The
    // version stays -1 when no forest element appears, and the StructureBeanForestVersion
    // constructor then throws IllegalArgumentException.
    final Forest[] forestHolder = {null};
    final int[] versionHolder = {-1};
    structureBean.setId(id);
    new SectionReader("structure", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("name"))
          structureBean.setName(reader.getElementText().toString());
        else if (name.equals("description"))
          structureBean.setDescription(reader.getElementText().toString());
        else if (name.equals("owner")) {
          try {
            String permission = reader.getElementText().toString();
            structureBean.setOwner(PermissionSubject.fromEncodedString(permission, myUsersAsUserNames));
          } catch (ParseException e) {
            String msg = this + " cannot read owner";
            logWarn(msg + " of structure id " + id, e);
            myErrorsContainer.reportStructureOtherProblem(id, BackupUtil.errorMessage(msg, e));
          }
        } else if (myReadPermissions && name.equals("permissions"))
          structureBean.setPermissions(readPermissions(reader, exceptionsCollector));
        else if (name.equals("requireEditOnParent"))
          structureBean.setEditRequiresParentIssuePermission(reader.getElementText().toBoolean());
        else if (name.equals("archived"))
          structureBean.setArchived(reader.getElementText().toBoolean());
        else if (name.equals("forest")) {
          long version = getMandatoryLongAttribute(reader, "version");
          // Issues that resolved to 0 are collected into a set and stored under the structure id,
          // separately from the per-issue messages.
          LongSetBuilder invalidIssuesCollector = new LongSetBuilder();
          Forest forest = readForest(reader, "forest", id, projectKeys, invalidIssuesCollector);
          if (!invalidIssuesCollector.isEmpty()) {
            myErrorsContainer.getInvalidStructureIssues().put(id, invalidIssuesCollector.toArray());
          }
          forestHolder[0] = forest;
          versionHolder[0] = Util.toInt(version);
        }
      }
    }.read();
    // Names are recorded here, before validation. An empty name is not recorded, although
    // validation rejects only a null one.
    String name = structureBean.getName();
    if (name != null && !name.isEmpty()) {
      myStructureNames.put(id, name);
    }
    return new StructureBeanForestVersion(structureBean, forestHolder[0], versionHolder[0]);
  }

  /**
   * Decodes each rule element in order. A rule that fails to parse is logged, reported through
   * exceptionsCollector with its raw text and left out, so the returned list may be shorter than
   * the number of rule elements.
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
   * Rebuilds a forest from nested issue elements: each issue start tag appends its id and the
   * current nesting depth, and key and summary children attach to the innermost open issue. For
   * example, issue 10 containing issues 11 and 12, followed by issue 13, gives ids [10, 11, 12,
   * 13] and depths [0, 1, 1, 0]. Each issue is resolved when its end tag is seen, then all ids are
   * mapped to rows. projectKeys may be null, as it is for history forests.
   */
  private Forest readForest(XMLStreamReader reader, String elementTag, final long structureId, final Set<String> projectKeys, final LongCollector invalidIssuesCollector) throws XMLStreamException {
    // The stacks are instance fields and must be reset here; a nested call would clear the entries
    // of a forest still being read.
    myIdStack.clear();
    myKeyStack.clear();
    mySummaryStack.clear();
    final LongArray issues = new LongArray();
    final IntArray depths = new IntArray();
    new SectionReader(elementTag, reader) {
      int treeLevel = 0;

      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        CharArray sname = reader.getLocalName();
        if (sname.equals("issue")) {
          long issueId = getMandatoryLongAttribute(reader, "id");
          issues.add(issueId);
          depths.add(treeLevel);
          // Key and summary at this depth are reset to null, so values left by a previous sibling
          // at the same depth are not reused.
          putStack(myIdStack, treeLevel, issueId);
          putStack(myKeyStack, treeLevel, null);
          putStack(mySummaryStack, treeLevel, null);
          treeLevel++;
        } else if (sname.equals("key")) {
          String key = reader.getElementText().toString();
          // treeLevel - 1 is the depth of the issue element enclosing this key. A key outside any
          // issue gives -1, which putStack ignores.
          putStack(myKeyStack, treeLevel - 1, key);
          if (projectKeys != null) {
            // IssueKey parses out the project part, for example "PRJ-12" gives "PRJ"; a null
            // result adds nothing.
            String projectKey = IssueKey.from(key).getProjectKey();
            if (projectKey != null)
              projectKeys.add(projectKey);
          }
        } else if (sname.equals("summary")) {
          putStack(mySummaryStack, treeLevel - 1, reader.getElementText().toString());
        }
      }

      protected void endElement(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("issue")) {
          // After the decrement, treeLevel equals the depth this issue had when it opened, so the
          // stacks yield its id, key and summary.
          assert treeLevel > 0;
          treeLevel--;
          Long issueId = getStack(myIdStack, treeLevel);
          String key = getStack(myKeyStack, treeLevel);
          String summary = getStack(mySummaryStack, treeLevel);
          resolveIssue(issueId, key, summary);
        }
      }

      protected void finish(XMLStreamReader reader) {
        // A non-zero depth means some issue elements were never closed. This is only logged, and
        // the forest is still built.
        if (treeLevel != 0)
          logWarn(this + ": backup file (v03) is not consistent (remaining depth " + treeLevel + ")");
      }
    }.read();
    // Depths come straight from the nesting, and rows replace issue ids one for one, so both
    // arrays have the same length.
    return new ArrayForest(resolveIssuesToRows(structureId, issues, invalidIssuesCollector), depths, true);
  }

  /**
   * Resolution is cached: the callback runs once per issue id for the whole read, and a not-found
   * message is added only on that first resolution. A callback result of 0 means the issue was not
   * found.
   */
  private void resolveIssue(Long issueId, String key, String summary) {
    if (issueId == null) {
      logWarn(this + ": backup file contains issue with no id, skipping");
      return;
    }
    Long resolvedIssue = myIssueResolutionMap.get(issueId);
    if (resolvedIssue != null)
      return;
    resolvedIssue = myCallback.resolveIssue(issueId, key);
    myIssueResolutionMap.put(issueId, resolvedIssue);
    if (resolvedIssue == 0)
      addInvalidIssueMessage(issueId, key, summary);
  }

  /**
   * Builds, for example, "Issue wasn't found in JIRA (PRJ-12 Fix login)" with both key and
   * summary, "(PRJ-12)" with only the key, and no parentheses when both are null. The message is
   * stored per issue id.
   */
  private void addInvalidIssueMessage(Long issueId, String key, String summary) {
    StringBuilder msg = new StringBuilder("Issue wasn't found in JIRA");
    if (key != null || summary != null) {
      msg.append(" (");
      if (key != null) {
        msg.append(key);
        if (summary != null)
          msg.append(' ');
      }
      if (summary != null)
        msg.append(summary);
      msg.append(')');
    }
    myErrorsContainer.getInvalidIssueMessages().put(issueId, msg.toString());
  }

  /**
   * Pads the list with nulls up to level, then sets that slot. A negative level trips the
   * assertion when assertions are enabled and is otherwise ignored.
   */
  private <T> void putStack(List<T> stack, int level, T value) {
    if (level < 0) {
      assert false : level + " " + value;
      return;
    }
    while (level >= stack.size())
      stack.add(null);
    stack.set(level, value);
  }

  /**
   * Out-of-range levels, including negative ones, yield null instead of throwing.
   */
  private <T> T getStack(List<T> stack, int level) {
    return level >= 0 && level < stack.size() ? stack.get(level) : null;
  }

  /**
   * Maps each issue id to the row returned by getRow for this structure, keeping the order. Ids
   * cached as 0 are also collected as invalid, yet they still get a row. The assertion requires
   * each issue id to appear only once in the forest.
   */
  private LongArray resolveIssuesToRows(final long structureId, LongArray issues, final LongCollector invalidIssuesCollector) {
    assert LongOpenHashSet.createFrom(issues).size() == issues.size();
    LongArray newRows = new LongArray(issues.size());
    for (LongIterator li: issues) {
      final long issueId = li.value();
      // issues resolved to 0 were not found
      if (Objects.equals(myIssueResolutionMap.get(issueId), 0L)) {
        invalidIssuesCollector.add(issueId);
      }
      long row = myCallback.getRow(structureId, issueId);
      newRows.add(row);
    }
    return newRows;
  }

  /**
   * Drops synchronizers of skipped structures, those without a module key, and those whose
   * structure is not in myValidStructuresVersions. The rest go to processSynchronizers in one
   * list, which may be empty.
   */
  private void readSynchronizers(final XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing synchronizers");
    final ArrayList<SynchronizerDefinition> synchronizers = new ArrayList<SynchronizerDefinition>();
    new SectionReader("synchronizers", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("synchronizer")) {
          if (isStructureSkipped(reader, "structureId"))
            return;
          SynchronizerDefinition definition = readSynchronizer(reader);
          if (definition != null) {
            long structureId = definition.getStructureId();
            long id = definition.getInstanceId();
            if (myValidStructuresVersions.containsKey(structureId))
              synchronizers.add(definition);
            else
              logWarn(this + " not processing synchronizer " + id + ", structure " + structureId + " was not found in file or wasn't read successfully");
          }
        }
      }
    }.read();
    myCallback.processSynchronizers(synchronizers);
  }

  /**
   * Takes the text of every child element, so each child must hold text only. The recognized
   * children set the module key, user key, autosync flag and parameters.
   */
  private SynchronizerDefinition readSynchronizer(XMLStreamReader reader) throws XMLStreamException {
    final SynchronizerDefinition synchronizer = new SynchronizerDefinition();
    final long id = getMandatoryLongAttribute(reader, "id");
    long structureId = getMandatoryLongAttribute(reader, "structureId");
    synchronizer.setInstanceId(id);
    synchronizer.setStructureId(structureId);
    new SectionReader("synchronizer", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        String text = reader.getElementText().toString();
        if (name.equals("key"))
          synchronizer.setModuleKey(text);
        else if (name.equals("user")) {
          if (myUsersAsUserNames)
            text = StructureUtil.migrateUserNameToUserKey(text);
          synchronizer.setUserKey(text);
        } else if (name.equals("autosyncEnabled"))
          synchronizer.setAutosyncEnabled("true".equalsIgnoreCase(text));
        else if (name.equals("params")) {
          // Parameters are stored Base64 encoded: the text is turned into UTF-8 bytes and decoded
          // to the raw parameter bytes.
          byte[] bytes = Base64.decodeBase64(text.getBytes(Util.UTF8));
          synchronizer.setParameters(bytes);
        }
      }
    }.read();
    // A synchronizer without a key element is discarded by returning null.
    return synchronizer.getModuleKey() != null ? synchronizer : null;
  }

  /**
   * One ObjectMapper is shared by all views. Views whose builder is not valid are dropped, and the
   * rest go to processViews in one list.
   */
  private void readViews(final XMLStreamReader reader) throws XMLStreamException {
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
   * Each structure element holds view settings as JSON, keyed by its id attribute. Unselected ids
   * and JSON that fromJson cannot read (a null result) are skipped, and a repeated id keeps the
   * last value. All settings go to processViewSettings once.
   */
  private void readViewAssociations(final XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing view associations");
    final ObjectMapper mapper = new ObjectMapper();
    final Map<Long, ViewSettings.Builder> viewSettings = new HashMap<Long, ViewSettings.Builder>();
    new SectionReader("viewAssociations", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("structure")) {
          long id = getMandatoryLongAttribute(reader, "id");
          if (isStructureSkipped(id))
            return;
          String json = reader.getElementText().toString();
          ViewSettings.Builder builder = StructureUtil.fromJson(json, ViewSettings.Builder.class, mapper);
          if (builder == null) {
            logWarn("cannot read view settings for structure " + id);
            return;
          }
          viewSettings.put(id, builder);
        }
      }
    }.read();
    myCallback.processViewSettings(viewSettings);
  }

  /**
   * Reads a view the way readStructureForest2G reads a structure. Text fields and the owner are
   * always read, permissions only when myReadViewPermissions is set, and spec is parsed from JSON.
   * Problems are reported with a prefix such as "View 42; ".
   */
  private StructureViewBean.Builder readView(XMLStreamReader reader, final ObjectMapper mapper) throws XMLStreamException {
    final StructureViewBean.Builder builder = new StructureViewBean.Builder();
    final long id = getMandatoryLongAttribute(reader, "id");
    final String prefix = String.format("View %d; ", id);

    final La<String, Void> exceptionsCollector = new La<String, Void>() {
      @Override
      public Void la(String argument) {
        myErrorsContainer.reportProblem(prefix + argument);
        return null;
      }
    };

    logInfo(this + " processing view " + id);
    builder.setId(id);
    new SectionReader("view", reader) {
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("name"))
          builder.setName(reader.getElementText().toString());
        else if (name.equals("description"))
          builder.setDescription(reader.getElementText().toString());
        else if (name.equals("owner")) {
          try {
            String permission = reader.getElementText().toString();
            builder.setOwner(PermissionSubject.fromEncodedString(permission, myUsersAsUserNames));
          } catch (ParseException e) {
            exceptionsCollector.la("Cannot read owner");
            logWarn(this + " cannot read owner of view id " + id, e);
          }
        } else if (myReadViewPermissions && name.equals("permissions"))
          builder.setPermissions(readPermissions(reader, exceptionsCollector));
        else if (name.equals("spec")) {
          String spec = reader.getElementText().toString();
          builder.setSpecification(StructureUtil.fromJson(spec, ViewSpecification.Builder.class, mapper));
        }
      }
    }.read();
    // The builder's own isValid decides whether the view is kept; an invalid one yields null.
    return builder.isValid() ? builder : null;
  }

  private void readPerspectives(XMLStreamReader reader) throws XMLStreamException {
    // perspectives are not restored from the file, an empty list is passed on
    myCallback.processPerspectives(Collections.emptyList());
  }

  /**
   * Buffers each user's favorite list in one map and flushes the map to processFavorites whenever
   * the running count reaches FAVORITE_ENTRIES_PER_CALL. For example, with users holding 6000 and
   * 5000 favorites, the count after the second is 11000, so both are sent and the count resets;
   * finish sends whatever is left.
   */
  private void readFavorites(final XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing favorites");
    new SectionReader("favorites", reader) {
      int favCount;
      Map<String, LongList> favoriteMap = new HashMap<String, LongList>();

      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("user")) {
          String userKey = getMandatoryAttribute(reader, "name").toString();
          if (myUsersAsUserNames)
            userKey = StructureUtil.migrateUserNameToUserKey(userKey);
          LongList userFavorites = readUserFavorites(reader);
          // Users whose favorites were all filtered out are not sent at all.
          if (userFavorites.isEmpty())
            return;
          favCount += userFavorites.size();
          // A user repeated within one batch replaces the earlier list, while both counts are
          // added.
          favoriteMap.put(userKey, userFavorites);
          if (favCount >= FAVORITE_ENTRIES_PER_CALL) {
            myCallback.processFavorites(favoriteMap);
            favCount = 0;
            // The same map is cleared and reused after each call, so the callback must not keep a
            // reference to it.
            favoriteMap.clear();
          }
        }
      }

      @Override
      protected void finish(XMLStreamReader reader) throws XMLStreamException {
        // Flushes the last partial batch; nothing is sent when the section held no favorites.
        if (!favoriteMap.isEmpty())
          myCallback.processFavorites(favoriteMap);
      }
    }.read();
  }

  /**
   * Collects the id of each structure child of a user element, leaving out ids outside the
   * selection. The ids are then sorted and duplicates dropped, for example [7, 3, 7] becomes [3,
   * 7].
   */
  private LongList readUserFavorites(XMLStreamReader reader) throws XMLStreamException {
    final LongArray favs = new LongArray();
    new SectionReader("user", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("structure")) {
          long id = getMandatoryLongAttribute(reader, "id");
          if (mySelectedStructureIds != null && !mySelectedStructureIds.contains(id))
            return;
          favs.add(id);
        }
      }
    }.read();
    favs.sortUnique();
    return favs;
  }

  /**
   * afterHistoriesRead is called in finally, so it runs even when a history fails to parse.
   */
  private void readHistories(final XMLStreamReader reader) throws XMLStreamException {
    try {
      logInfo(this + " processing structure history");
      new SectionReader("histories", reader) {
        @Override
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
   * Skips histories of structures that did not pass processStructure. Entries are read in order,
   * filtered, and sent in batches of HISTORY_ENTRIES_PER_CALL; the list is cleared and reused
   * after each call, so the callback must copy anything it keeps. Issues not found in any of the
   * entries' forests or lists are stored once per structure.
   */
  private void readHistory(XMLStreamReader reader) throws XMLStreamException {
    final long structureId = getMandatoryLongAttribute(reader, "structure");
    if (!myValidStructuresVersions.containsKey(structureId)) {
      logWarn(this + " not processing history of structure " + structureId + ", which was not found in file or wasn't read successfully");
      return;
    }
    logInfo(this + " processing history for structure " + structureId);
    final List<HistoryEntry> entries = new ArrayList<HistoryEntry>(HISTORY_ENTRIES_PER_CALL);
    final LongSetBuilder invalidIssuesCollector = new LongSetBuilder();
    new SectionReader("history", reader) {
      // Holds the version of the last accepted entry, 0 before the first, and each new entry
      // records it as its previous version. A dropped entry is therefore left out of the chain:
      // accepted versions 2, 3 and 5 get previous versions 0, 2 and 3.
      int prevVersion;
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("entry")) {
          HistoryEntry entry = readEntry(structureId, reader, prevVersion, invalidIssuesCollector);
          entry = filterEntry(entry);
          if (entry == null)
            return;
          prevVersion = entry.getVersion();
          assert entry.getStructure() == structureId;
          entries.add(entry);
          // Only a full batch is sent here; the remainder is sent after the section ends.
          if (entries.size() < HISTORY_ENTRIES_PER_CALL) {
            return;
          }
          myCallback.processHistoryEntries2G(structureId, entries);
          entries.clear();
        }
      }
    }.read();
    if (!entries.isEmpty())
      myCallback.processHistoryEntries2G(structureId, entries);
    if (!invalidIssuesCollector.isEmpty()) {
      myErrorsContainer.getInvalidStructureHistoryIssues().put(structureId, invalidIssuesCollector.toArray());
    }
  }

  /**
   * Collects the entry's child elements into fields, then finish validates them and builds a
   * HistoryEntry with a single Change. A missing or malformed required part raises
   * XMLStreamException instead of skipping the entry.
   */
  private HistoryEntry readEntry(final long structureId, XMLStreamReader reader, final int prevVersion, final LongSetBuilder invalidIssuesCollector) throws XMLStreamException {
    int version = getMandatoryIntAttribute(reader, "version");
    final HistoryEntry[] entry = {null};
    new SectionReader("entry", reader) {
      private Long timestamp;
      private String userKey;
      // Defaults to 0 when the entry has no synchronizer element; moveDirection likewise defaults
      // to 0.
      private long synchronizer;
      private HistoryEntry.Operation type;
      private Forest forest;
      private LongList parentPathFrom;
      private LongList afterFrom;
      private LongList parentPathTo;
      private LongList afterTo;
      private int moveDirection;

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("timestamp"))
          timestamp = readTimestamp(reader);
        else if (name.equals("username")) {
          userKey = reader.getElementText().toString();
          if (myUsersAsUserNames)
            userKey = StructureUtil.migrateUserNameToUserKey(userKey);
        } else if (name.equals("synchronizer"))
          synchronizer = readLong(reader);
        else if (name.equals("operation"))
          type = readOperation(reader);
        else if (name.equals("forest"))
          forest = readForest(reader, "forest", structureId, null, invalidIssuesCollector);
        else if (name.equals("parentPath")) {
          // The type attribute must be "source" or "destination": "source" fills the From field
          // and "destination" the To field.
          boolean from = isIssueListFrom(reader);
          LongList rows = readIssueList(reader, "parentPath");
          if (from) {
            parentPathFrom = rows;
          } else {
            parentPathTo = rows;
          }
        } else if (name.equals("precedingSibling")) {
          boolean from = isIssueListFrom(reader);
          LongList rows = readIssueList(reader, "precedingSibling");
          if (from) {
            afterFrom = rows;
          } else {
            afterTo = rows;
          }
        } else if (name.equals("moveDirection")) {
          moveDirection = readInt(reader);
        }
      }

      // Parses the text as an XML Schema dateTime into epoch milliseconds. Empty or unparseable
      // text raises XMLStreamException with the location.
      private Long readTimestamp(XMLStreamReader reader) throws XMLStreamException {
        String text = reader.getElementText().toString();
        if (text.isEmpty())
          throw new XMLStreamException("empty timestamp", reader.getLocation());
        try {
          return DatatypeConverter.parseDateTime(text).getTimeInMillis();
        } catch (IllegalArgumentException e) {
          throw new XMLStreamException("illegal timestamp", reader.getLocation(), e);
        }
      }

      private long readLong(XMLStreamReader reader) throws XMLStreamException {
        try {
          return reader.getElementText().toLong();
        } catch (NumberFormatException e) {
          throw new XMLStreamException("illegal number", reader.getLocation(), e);
        }
      }

      private int readInt(XMLStreamReader reader) throws XMLStreamException {
        try {
          return reader.getElementText().toInt();
        } catch (NumberFormatException e) {
          throw new XMLStreamException("illegal number", reader.getLocation(), e);
        }
      }

      private HistoryEntry.Operation readOperation(XMLStreamReader reader) throws XMLStreamException {
        HistoryEntry.Operation operation = HistoryEntry.Operation.forExternalName(reader.getElementText().toString());
        if (operation == null)
          throw new XMLStreamException("unknown operation", reader.getLocation());
        return operation;
      }

      private boolean isIssueListFrom(XMLStreamReader reader) throws XMLStreamException {
        CharArray type = getMandatoryAttribute(reader, "type");
        if (type.equals("source")) {
          return true;
        } else if (type.equals("destination")) {
          return false;
        }
        throw new XMLStreamException("unknown issue list type", reader.getLocation());
      }

      // Issue lists are written as forests whose issues must all sit at depth 0, such as depths
      // [0, 0, 0]; any nesting, such as [0, 1], is rejected. The returned values are rows, already
      // mapped through getRow.
      private LongList readIssueList(XMLStreamReader reader, String elementTag) throws XMLStreamException {
        Forest forest = readForest(reader, elementTag, structureId, null, invalidIssuesCollector);
        if (!IntCollections.repeat(0, forest.size()).equals(forest.getDepths()))
          throw new XMLStreamException("issue list expected, not a tree", reader.getLocation());
        return forest.getRows();
      }

      @Override
      protected void finish(XMLStreamReader reader) throws XMLStreamException {
        // Entry versions below 2 are rejected.
        if (version < 2)
          throw new XMLStreamException("illegal version", reader.getLocation());
        if (timestamp == null)
          throw new XMLStreamException("no timestamp", reader.getLocation());
        if (forest == null)
          throw new XMLStreamException("no forest", reader.getLocation());
        if (type == null)
          throw new XMLStreamException("no operation", reader.getLocation());

        // ADD and MOVE fall through into the REMOVE case. MOVE and ADD get empty To lists when
        // those are absent, then MOVE also gets empty From lists. As a result ADD keeps null From
        // lists, REMOVE keeps all four as read, and any other operation is passed on as read.
        switch (type) {
          case MOVE:
          case ADD:
            if (parentPathTo == null) {
              parentPathTo = LongList.EMPTY;
            }
            if (afterTo == null) {
              afterTo = LongList.EMPTY;
            }
          case REMOVE:
            if (type.equals(HistoryEntry.Operation.MOVE)) {
              if (parentPathFrom == null) {
                parentPathFrom = LongList.EMPTY;
              }
              if (afterFrom == null) {
                afterFrom = LongList.EMPTY;
              }
            }
        }

        HistoryEntry.Change change = new HistoryEntry.Change(type, forest, parentPathFrom, afterFrom, parentPathTo, afterTo, moveDirection, null);
        entry[0] = new HistoryEntry(structureId, version, prevVersion, timestamp, userKey, synchronizer, Collections.singletonList(change));
      }
    }.read();
    return entry[0];
  }

  /**
   * Drops an entry whose forest fails ArrayForest.getDiagnostics, logging the structure and
   * version. The assertion expects exactly the one change that readEntry builds.
   */
  private HistoryEntry filterEntry(HistoryEntry entry) {
    if (entry == null)
      return null;
    List<HistoryEntry.Change> changes = entry.getChanges();
    assert changes.size() == 1;
    HistoryEntry.Change change = changes.get(0);
    Forest forest = change.getForest();
    String diagnostics = ArrayForest.getDiagnostics(forest);
    if (diagnostics != null) {
      logWarn(this + " not processing history entry " + entry.getVersion() + " of structure " + entry.getStructure() + " due to problems with the forest: " + diagnostics);
      return null;
    }
    return entry;
  }

  /**
   * Validates only the root tag and version of this reader's file, rejecting 0.3 backups; the rest
   * of the XML is not parsed.
   */
  public void checkBackupFile() throws IOException {
    checkBackupFile(myFile, false);
  }

  /**
   * Static form that opens the file, validates the root and closes every stream it opened. XML
   * errors surface as IOException.
   */
  public static void checkBackupFile(File file, boolean v03supported) throws IOException {
    List<InputStream> streams = new ArrayList<InputStream>();
    try {
      XMLStreamReader reader = openXml(streams, file);
      validateXml(reader, v03supported);
    } catch (XMLStreamException e) {
      throw new IOException("error reading XML from backup file", e);
    } finally {
      Util.close(streams);
    }
  }

  public ErrorsContainerImpl getErrorsContainer() {
    return myErrorsContainer;
  }

  public Map<Long, String> getStructureNames() {
    return myStructureNames;
  }

  public LongIntHppcOpenHashMap getValidStructuresVersions() {
    return myValidStructuresVersions;
  }

  /**
   * Advances to the first start element and checks its name, ignoring case. A "structure" root is
   * accepted only with version "1.0" and when v03Supported is set, and a "structure-backup" root
   * needs version "0.4" or "2.3". A missing or unknown root gives XMLStreamException, and an
   * unsupported version gives IOException.
   */
  private static void validateXml(XMLStreamReader reader, boolean v03Supported) throws XMLStreamException, IOException {
    while (reader.getEventType() != XMLStreamConstants.START_ELEMENT && reader.getEventType() != XMLStreamConstants.END_DOCUMENT)
      reader.next();
    if (reader.getEventType() == XMLStreamConstants.END_DOCUMENT)
      throw new XMLStreamException("cannot find root tag");
    String root = reader.getLocalName().toString();
    boolean v03 = "structure".equalsIgnoreCase(root);
    boolean v04v23 = "structure-backup".equalsIgnoreCase(root);
    if (!v03 && !v04v23)
      throw new XMLStreamException("the xml file is of unknown format");
    CharArray version = getMandatoryAttribute(reader, "version");
    if (v03) {
      if (!version.equals("1.0") || !v03Supported)
        throw new IOException("unsupported backup file version - made with Structure 0.3 or earlier version?");
    }
    if (v04v23) {
      if (!version.equals("0.4") && !version.equals("2.3"))
        throw new IOException("unsupported backup file version " + version);
    }
  }

  /**
   * A missing attribute and a non-numeric value both raise XMLStreamException; for a bad number
   * the message carries the raw value and the location.
   */
  static long getMandatoryLongAttribute(XMLStreamReader reader, String name) throws XMLStreamException {
    try {
      return getMandatoryAttribute(reader, name).toLong();
    } catch (NumberFormatException e) {
      throw new XMLStreamException("bad long " + getAttribute(reader, name) + " at " + reader.getLocation());
    }
  }

  private static int getMandatoryIntAttribute(XMLStreamReader reader, String name) throws XMLStreamException {
    try {
      return getMandatoryAttribute(reader, name).toInt();
    } catch (NumberFormatException e) {
      throw new XMLStreamException("bad int " + getAttribute(reader, name) + " at " + reader.getLocation());
    }
  }

  private static CharArray getMandatoryAttribute(XMLStreamReader reader, String name) throws XMLStreamException {
    CharArray value = getAttribute(reader, name);
    if (value == null)
      throw new XMLStreamException("missing mandatory attribute " + name + " at " + reader.getLocation());
    return value;
  }

  /**
   * Scans the current element's attributes by local name and returns the first match, or null if
   * there is none.
   */
  private static CharArray getAttribute(XMLStreamReader reader, String name) {
    CharArray value = null;
    int length = reader.getAttributeCount();
    for (int i = 0; i < length; i++) {
      CharArray attrName = reader.getAttributeLocalName(i);
      if (attrName != null && attrName.equals(name)) {
        value = reader.getAttributeValue(i);
        break;
      }
    }
    return value;
  }

  /**
   * The streams list receives every stream opened for the file, and the caller closes them, as
   * read() and checkBackupFile do.
   */
  public static XMLStreamReader openXml(List<InputStream> streams, File file) throws IOException, XMLStreamException {
    return XMLInputFactory.newInstance().createXMLStreamReader(openInput(streams, file), "UTF-8");
  }

  /**
   * Chooses by the lower-cased file name: ".xml" is read as is, ".zip" must hold exactly one
   * entry, and any other name is tried as a zip and falls back to plain reading when no entry is
   * found. Locale.US keeps the lower-casing independent of the default locale.
   */
  private static InputStream openInput(List<InputStream> streams, File file) throws IOException {
    if (file != null) {
      String filename = file.getName().toLowerCase(Locale.US);
      if (filename.endsWith(".xml"))
        return openStream(file, streams);
      if (filename.endsWith(".zip")) {
        InputStream zip = openZip(file, streams);
        if (zip == null)
          throw new IOException("zip file is empty or corrupt");
        return zip;
      } else {
        InputStream zip = openZip(file, streams);
        return zip == null ? openStream(file, streams) : zip;
      }
    } else
      throw new IllegalStateException("backup file not specified");
  }

  /**
   * Returns a stream positioned at the archive's single entry. It returns null when the first
   * entry cannot be read or there is none, and throws IOException when there is a second entry.
   */
  private static InputStream openZip(File file, List<InputStream> streams) throws IOException {
    ZipInputStream zip;
    ZipEntry firstEntry;
    ZipEntry secondEntry;
    InputStream fileIn = openStream(file, streams);
    try {
      zip = new ZipInputStream(fileIn);
      streams.add(zip);
      firstEntry = zip.getNextEntry();
    } catch (IOException e) {
      IOUtils.closeQuietly(fileIn);
      return null;
    }
    // Streams already registered stay in the list and are closed by the caller.
    if (firstEntry == null)
      return null;
    secondEntry = zip.getNextEntry();
    if (secondEntry != null)
      throw new IOException("too many files in the zip file");
    // Probing for a second entry has moved the stream past the first, so it is closed and the file
    // is opened again.
    zip.close();
    streams.remove(zip);
    IOUtils.closeQuietly(fileIn);
    // reopen the zip, positioned at its single entry
    zip = new ZipInputStream(openStream(file, streams));
    streams.add(zip);
    zip.getNextEntry();
    return zip;
  }

  /**
   * Both the file stream and its buffer are registered, so the caller can close them.
   */
  private static InputStream openStream(File file, List<InputStream> streams) throws FileNotFoundException {
    FileInputStream fileStream = new FileInputStream(file);
    streams.add(fileStream);
    BufferedInputStream bis = new BufferedInputStream(fileStream);
    streams.add(bis);
    return bis;
  }

  /**
   * Holds what one structure element decoded. The version must be positive, so a structure without
   * a forest element, whose version stays -1, fails here with IllegalArgumentException.
   */
  static class StructureBeanForestVersion {
    final StructureBean structureBean;
    final Forest forest;
    final int version;

    StructureBeanForestVersion(StructureBean structureBean, Forest forest, int version) {
      if (version <= 0)
        throw new IllegalArgumentException();
      this.structureBean = structureBean;
      this.forest = forest;
      this.version = version;
    }
  }
}
