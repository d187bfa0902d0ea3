/*
 * Reads a Structure backup from an XML file, either plain or held as the single entry of a zip,
 * and feeds what it finds to an OldBackupXMLReaderCallback. read() first makes a validating pass
 * over the whole file, then a second pass in which each top-level section is parsed by its own
 * method and handed to the callback. Issue ids from the backup are resolved through the callback
 * and cached, and unresolvable issues are collected and stripped from forests and history entries.
 * Synchronizers and histories are accepted only for structures already read successfully, so the
 * structures section must come before them; the fluent setters must be called before read().
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSetBuilder;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services.SynchronizerDefinition;
import com.almworks.jira.structure.services2g.perspective.PerspectiveBean;
import com.almworks.jira.structure.structure2x.StoredForest2x;
import com.almworks.jira.structure.structure2x.Structure2xArrayForest;
import com.almworks.jira.structure.structure2x.Structure2xForest;
import com.almworks.jira.structure.structure2x.StructureBackend;
import com.almworks.jira.structure.structure2x.history.Structure2xHistoryEntry;
import com.almworks.jira.structure.structure2x.history.Structure2xHistoryEntryType;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.JiraKeyUtils;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.DatatypeConverter;

import javolution.text.CharArray;
import javolution.xml.stream.XMLInputFactory;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

@SuppressWarnings("deprecation")
@Deprecated
public class OldBackupXMLReader {
  /**
   * History entries go to the callback in batches of this size: readHistory flushes when the list
   * reaches it, and once more at the end for the remainder.
   */
  private static final int HISTORY_ENTRIES_PER_CALL = 1000;
  /**
   * Favorites are flushed once the running count of structure ids across buffered users reaches
   * this. One user's list is never split, so a batch can exceed it: a user with 6000 ids followed
   * by one with 5000 ids go out together as 11000.
   */
  private static final int FAVORITE_ENTRIES_PER_CALL = 10000;

  // valid structure ids and versions
  private final Map<Long, Integer> myValidStructures = new HashMap<Long, Integer>();
  // invalid issues found in structures or history
  private final Map<Long, String> myInvalidIssueMessages = new HashMap<Long, String>();
  /**
   * Maps structure id to its non-empty name, filled by readStructure for every structure parsed,
   * whether or not it later passes validation.
   */
  private final Map<Long, String> myStructureNames = new HashMap<Long, String>();
  // structure id -> invalid issues found in its forest
  private final Map<Long, LongList> myInvalidStructureIssues = new HashMap<Long, LongList>();
  // structure id -> invalid issues found in its history
  private final Map<Long, LongList> myInvalidHistoryIssues = new HashMap<Long, LongList>();
  // backup issue id -> resolved issue id, 0 if not found
  private final Map<Long, Long> myIssueResolutionMap = new HashMap<Long, Long>();
  // temporary stacks used while reading a forest
  private final List<Long> myIdStack = new ArrayList<Long>();
  /**
   * The key and summary stacks are indexed by tree depth, parallel to myIdStack. They are shared
   * by every readForest call and cleared at its start, so readForest must not be re-entered while
   * one forest is being read.
   */
  private final List<String> myKeyStack = new ArrayList<String>();
  private final List<String> mySummaryStack = new ArrayList<String>();

  /**
   * The extension of this file's name decides how openInput treats it.
   */
  private final File myFile;
  /**
   * When true, a root element named structure is accepted by validateXml and routed to readV03 by
   * doReadXml; otherwise such files are rejected.
   */
  private boolean myV03Supported;
  /**
   * Set per file by readV04V23 and true only for format 0.4. In that format user references are
   * user names, which are converted with StructureUtil.migrateUserNameToUserKey or decoded with
   * this flag passed to the fromEncodedString methods.
   */
  private boolean myUsersAsUserNames;

  /**
   * Each myRead flag enables one optional section; a section whose flag is false is not dispatched
   * to its reader method in readV04V23.
   */
  private boolean myReadProperties;

  /**
   * Structure ids to import, where null means every structure. It is applied to structures,
   * synchronizers, favorites, histories, view associations and perspectives, but not to views.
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
  /**
   * Receives every parsed result; beyond that, the reader keeps only the bookkeeping maps above.
   */
  private final OldBackupXMLReaderCallback myCallback;
  private final Logger myLogger;


  /**
   * The logger may be null, in which case every log helper below does nothing.
   */
  public OldBackupXMLReader(File file, OldBackupXMLReaderCallback callback, @Nullable Logger logger) {
    myFile = file;
    myCallback = callback;
    myLogger = logger;
  }

  /**
   * Each setter stores one option and returns this for chaining. The options are consulted only
   * while read() runs, so they must be set before calling it.
   */
  public OldBackupXMLReader setV03Supported(boolean v03Supported) {
    myV03Supported = v03Supported;
    return this;
  }

  public OldBackupXMLReader setReadProperties(boolean readProperties) {
    myReadProperties = readProperties;
    return this;
  }

  /**
   * Passing null restores the default of reading all structures.
   */
  public OldBackupXMLReader setSelectedStructureIds(Set<Long> selectedStructureIds) {
    mySelectedStructureIds = selectedStructureIds;
    return this;
  }

  public OldBackupXMLReader setReadPermissions(boolean readPermissions) {
    myReadPermissions = readPermissions;
    return this;
  }

  public OldBackupXMLReader setReadSynchronizers(boolean readSynchronizers) {
    myReadSynchronizers = readSynchronizers;
    return this;
  }

  public OldBackupXMLReader setReadHistories(boolean readHistories) {
    myReadHistories = readHistories;
    return this;
  }

  public OldBackupXMLReader setReadFavorites(boolean readFavorites) {
    myReadFavorites = readFavorites;
    return this;
  }

  public OldBackupXMLReader setReadViews(boolean readViews) {
    myReadViews = readViews;
    return this;
  }

  public OldBackupXMLReader setReadViewPermissions(boolean readViewPermissions) {
    myReadViewPermissions = readViewPermissions;
    return this;
  }

  public OldBackupXMLReader setReadViewsAssociations(boolean readViewsAssociations) {
    myReadViewsAssociations = readViewsAssociations;
    return this;
  }

  public OldBackupXMLReader setReadPerspectives(boolean readPerspectives) {
    myReadPerspectives = readPerspectives;
    return this;
  }

  @Override
  public String toString() {
    return "[Backup XML Reader]";
  }

  private void logInfo(String message) {
    if(myLogger != null)
      myLogger.info(message);
  }

  private void logWarn(String message) {
    if(myLogger != null)
      myLogger.warn(message);
  }

  private void logWarn(String message, Exception e) {
    if(myLogger != null)
      myLogger.warn(message, e);
  }

  private void logError(String message, Exception e) {
    if(myLogger != null)
      myLogger.error(message, e);
  }

  /**
   * Makes two passes over the file. The first checks the root element and version, then drains
   * every remaining event, so XML that is malformed anywhere fails before the callback is told
   * anything. The second pass does the import. Streams are tracked in the list and closed in
   * finally. afterRead runs only if beforeRead completed, and its exceptions are logged rather
   * than thrown, so they cannot replace an exception already propagating.
   */
  public void read() throws IOException {
    logWarn(this + " reading backup data from " + myFile);
    List<InputStream> streams = new ArrayList<InputStream>();
    boolean startedReading = false;
    try {

      // first read only validates the xml file and skips all contents
      XMLStreamReader reader = openXml(streams, myFile);
      validateXml(reader, myV03Supported);
      while(reader.hasNext())
        reader.next();
      // The first pass's streams are closed and the list is emptied before reopening, so the
      // finally block closes only the second pass's streams.
      Util.close(streams);
      streams.clear();
      logInfo(this + " file check passed");

      myCallback.beforeRead();
      startedReading = true;

      // now we're reading the file
      reader = openXml(streams, myFile);
      doReadXml(reader);
    } catch (XMLStreamException e) {
      logError(this + " had problems reading from " + myFile, e);
      // An XML error from either pass reaches the caller as an IOException, with the cause kept.
      throw new IOException("error reading XML from backup file", e);
    } finally {
      Util.close(streams);
      if(startedReading) {
        try {
          myCallback.afterRead();
        } catch (Exception e) {
          logError(this + " exception occured after reading was finished", e);
        }
      }
    }
  }

  /**
   * Walks events until the document ends and dispatches each start element met at this level to
   * the reader for its format. Any other top-level element aborts the import, and so does
   * structure when v03 support is off.
   */
  private void doReadXml(XMLStreamReader reader) throws XMLStreamException {
    while(reader.getEventType() != XMLStreamReader.END_DOCUMENT) {
      if(reader.next() == XMLStreamReader.START_ELEMENT) {
        CharArray sname = reader.getLocalName();
        if(myV03Supported && sname.equals("structure")) {
          readV03(reader);
        } else if(sname.equals("structure-backup")) {
          readV04V23(reader);
        } else {
          throw new XMLStreamException("bad format at " + reader.getLocation());
        }
      }
    }
  }

  private void readV03(XMLStreamReader reader) throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  /**
   * Reads the structure-backup root. The structures section is always read; every other section
   * needs its flag, and view associations need both the views flag and the associations flag.
   * Sections are handled in file order, which matters because synchronizers and histories consult
   * myValidStructures.
   */
  private void readV04V23(XMLStreamReader reader) throws XMLStreamException {
    CharArray version = getMandatoryAttribute(reader, "version");
    // Only the literal version 0.4 sets user-name decoding; 2.3 leaves the flag false.
    myUsersAsUserNames = version.equals("0.4");
    logInfo(this + " reading from backup format version " + version);
    new SectionReader("structure-backup", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(myReadProperties && name.equals("properties")) {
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
        // unknown tags are ignored
      }
    }.read();
  }

  /**
   * Collects property elements into two maps, split by the large attribute, and passes both maps
   * to the callback once the section ends.
   */
  private void readProperties(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing global properties");
    final Map<String, String> properties = new HashMap<String, String>();
    final Map<String, String> largeProperties = new HashMap<String, String>();
    new SectionReader("properties", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("property")) {
          CharArray pname = getMandatoryAttribute(reader, "name");
          CharArray large = getAttribute(reader, "large");
          // Only the exact text true routes a property to the large map; a missing attribute or
          // any other value sends it to the normal map. A repeated name overwrites the earlier
          // value in its map.
          Map<String, String> map = large != null && large.toString().equals("true") ? largeProperties : properties;
          map.put(pname.toString(), reader.getElementText().toString());
        }
      }
    }.read();
    myCallback.processProperties(properties, largeProperties);
  }

  private void readStructures(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing structures");
    new SectionReader("structures", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(name.equals("structure")) {
          if(isStructureSkipped(reader, "id"))
            return;
          // Each structure gets a fresh set, which receives the project keys found in the issue
          // keys of its forest.
          Set<String> projectKeys = new HashSet<String>();
          StructureBackend.FullStructureData data = readStructure(reader, projectKeys);
          processStructure(data, projectKeys);
        }
      }
    }.read();
    // Signals that every structure in the section has been offered, before any later section is
    // read.
    myCallback.afterStructuresRead();
  }

  /**
   * Reads the mandatory id attribute. A missing or non-numeric value aborts with
   * XMLStreamException even when no selection is set.
   */
  private boolean isStructureSkipped(XMLStreamReader reader, String structureIdAttrName) throws XMLStreamException {
    long id = getMandatoryLongAttribute(reader, structureIdAttrName);
    return isStructureSkipped(id);
  }

  private boolean isStructureSkipped(long id) {
    // A null selection keeps everything; otherwise only listed ids pass, so with a selection of
    // {10}, structure 11 is skipped.
    return mySelectedStructureIds != null && !mySelectedStructureIds.contains(id);
  }

  /**
   * Builds a StructureBean from the child elements and pairs it with the forest read from the
   * forest element. The forest is held in a one-slot array because the anonymous reader can assign
   * it only through a final reference; if no forest element appears, the pair carries null.
   */
  private StructureBackend.FullStructureData readStructure(XMLStreamReader reader, final Set<String> projectKeys) throws XMLStreamException {
    final StructureBean s = new StructureBean();
    final long id = getMandatoryLongAttribute(reader, "id");
    logInfo(this + " processing structure " + id);
    final StoredForest2x[] f = {null};
    s.setId(id);
    new SectionReader("structure", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("name")) {
          s.setName(reader.getElementText().toString());
        } else if (name.equals("description")) {
          s.setDescription(reader.getElementText().toString());
        } else if (name.equals("owner")) {
          try {
            String permission = reader.getElementText().toString();
            // A malformed owner is logged and left unset, and the rest of the structure is still
            // read.
            s.setOwner(PermissionSubject.fromEncodedString(permission, myUsersAsUserNames));
          } catch (ParseException e) {
            logWarn(this + " cannot read owner of structure id " + id, e);
          }
        } else if (myReadPermissions && name.equals("permissions")) {
          s.setPermissions(readPermissions(reader));
        } else if (name.equals("requireEditOnParent")) {
          s.setEditRequiresParentIssuePermission(reader.getElementText().toBoolean());
        } else if (name.equals("archived")) {
          s.setArchived(reader.getElementText().toBoolean());
        } else if (name.equals("forest")) {
          // The version attribute is parsed as a long and narrowed to int for StoredForest2x.
          long version = getMandatoryLongAttribute(reader, "version");
          LongSetBuilder invalidIssuesCollector = new LongSetBuilder();
          Structure2xForest forest = readForest(reader, "forest", projectKeys, invalidIssuesCollector);
          // Issues removed from this forest as unresolvable are remembered per structure id and
          // exposed through getInvalidStructureIssues.
          if(!invalidIssuesCollector.isEmpty()) {
            myInvalidStructureIssues.put(id, invalidIssuesCollector.toArray());
          }
          f[0] = new StoredForest2x(id, (int) version, forest);
        }
      }
    }.read();
    String name = s.getName();
    if(name != null && !name.isEmpty())
      myStructureNames.put(id, name);
    return new StructureBackend.FullStructureData(s, f[0]);
  }

  /**
   * Rules that fail to decode are logged and dropped, so the result holds only the decodable
   * rules, in file order.
   */
  private List<PermissionRule> readPermissions(XMLStreamReader reader) throws XMLStreamException {
    final List<PermissionRule> list = new ArrayList<PermissionRule>();
    new SectionReader("permissions", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(name.equals("rule")) {
          String rule = reader.getElementText().toString();
          try {
            list.add(PermissionRule.fromEncodedString(rule, myUsersAsUserNames));
          } catch (ParseException e) {
            logWarn(this + " cannot decode permission rule [" + rule + "]", e);
          }
        }
      }
    }.read();
    return list;
  }

  /**
   * Rebuilds a forest from nested issue elements. Each issue start appends its id at the current
   * depth and opens a level; key and summary children fill the stack slot of the innermost open
   * issue; each issue end closes the level and resolves that issue. For example, issue 1
   * containing issue 2, followed by issue 3, gives ids [1,2,3] and depths [0,1,0]. resolveForest
   * then maps the backup ids to resolved ids.
   */
  private Structure2xForest readForest(XMLStreamReader reader, String elementTag, final Set<String> projectKeys, final LongSetBuilder invalidIssuesCollector) throws XMLStreamException {
    myIdStack.clear();
    myKeyStack.clear();
    mySummaryStack.clear();
    final LongArray issues = new LongArray();
    final IntArray depths = new IntArray();
    new SectionReader(elementTag, reader) {
      // Counts the issue elements currently open; the innermost open issue's slot is treeLevel -
      // 1.
      int treeLevel = 0;
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        CharArray sname = reader.getLocalName();
        if(sname.equals("issue")) {
          final long issueId = getMandatoryLongAttribute(reader, "id");
          issues.add(issueId);
          depths.add(treeLevel);
          putStack(myIdStack, treeLevel, issueId);
          // The key and summary slots are reset so that values left by an earlier issue at the
          // same depth are not reused.
          putStack(myKeyStack, treeLevel, null);
          putStack(mySummaryStack, treeLevel, null);

          treeLevel++;
        } else if (sname.equals("key")) {
          String key = reader.getElementText().toString();
          putStack(myKeyStack, treeLevel - 1, key);
          if (projectKeys != null) {
            // collect project keys of the issues in the structure
            String projectKey = JiraKeyUtils.getFastProjectKeyFromIssueKey(key);
            if (projectKey != null) {
              projectKeys.add(projectKey);
            }
          }
        } else if (sname.equals("summary")) {
          putStack(mySummaryStack, treeLevel - 1, reader.getElementText().toString());
        }
      }
      @Override
      protected void endElement(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if (name.equals("issue")) {
          assert treeLevel > 0;
          treeLevel--;
          // After the decrement, treeLevel is the closed issue's own slot. Resolution waits for
          // the end tag because the key and summary elements may appear after nested issues.
          Long issueId = getStack(myIdStack, treeLevel);
          String key = getStack(myKeyStack, treeLevel);
          String summary = getStack(mySummaryStack, treeLevel);
          resolveIssue(issueId, key, summary);
        }
      }
      @Override
      protected void finish(XMLStreamReader reader) {
        // A non-zero depth means some issue elements were never closed. This is only logged, and
        // the collected forest is still used.
        if(treeLevel != 0) {
          logWarn(this + ": backup file (v03) is not consistent (remaining depth " + treeLevel + ")");
        }
      }
    }.read();
    return resolveForest(new Structure2xArrayForest(issues, depths, true), invalidIssuesCollector);
  }

  /**
   * Resolves each backup issue id through the callback at most once and caches the result,
   * including 0 for not found. Not-found ids also get a message, and resolveForest and filterEntry
   * depend on those messages to filter later.
   */
  private void resolveIssue(Long issueId, String key, String summary) {
    if(issueId == null) {
      logWarn(this + ": backup file contains issue with no id, skipping");
      return;
    }
    Long resolvedIssue = myIssueResolutionMap.get(issueId);
    if(resolvedIssue != null) {
      // already resolved, return
      return;
    }
    resolvedIssue = myCallback.resolveIssue(issueId, key);
    myIssueResolutionMap.put(issueId, resolvedIssue);
    // A 0 from the callback means not found; because that 0 is cached, the callback is not asked
    // about the same id again.
    if(resolvedIssue == 0) {
      addInvalidIssueMessage(issueId, key, summary);
    }
  }

  /**
   * Builds the message from whichever of key and summary is present. Key ABC-1 with summary Fix
   * gives Issue wasn't found in JIRA (ABC-1 Fix), the key alone gives (ABC-1), and with neither
   * there are no parentheses.
   */
  private void addInvalidIssueMessage(Long issueId, String key, String summary) {
    StringBuilder msg = new StringBuilder("Issue wasn't found in JIRA");
    if(key != null || summary != null) {
      msg.append(" (");
      if(key != null) {
        msg.append(key);
        if(summary != null)
          msg.append(' ');
      }
      if(summary != null) {
        msg.append(summary);
      }
      msg.append(')');
    }
    myInvalidIssueMessages.put(issueId, msg.toString());
  }

  /**
   * Writes the value at index level, growing the list with nulls as needed: with size 1 and level
   * 3, the list is padded to size 4 and index 3 is set. A negative level trips an assertion and is
   * otherwise ignored.
   */
  private <T> void putStack(List<T> stack, int level, T value) {
    if(level < 0) {
      assert false : level + " " + value;
      return;
    }
    while(level >= stack.size()) {
      stack.add(null);
    }
    stack.set(level, value);
  }

  private <T> T getStack(List<T> stack, int level) {
    // An out-of-range level yields null instead of throwing.
    return level >= 0 && level < stack.size() ? stack.get(level) : null;
  }

  /**
   * Only structures that pass isStructureValid reach the callback. They are recorded with their
   * forest version, which later gates synchronizers and histories.
   */
  private void processStructure(final StructureBackend.FullStructureData data, Set<String> projectKeys) {
    if(isStructureValid(data)) {
      myValidStructures.put(data.structure.getId(), data.forest.getVersion());
      myCallback.processStructure(data, projectKeys);
    }
  }

  /**
   * Rejects a structure with no id, with no name, or whose forest is reported by
   * Structure2xArrayForest.getDiagnostics; each rejection is logged.
   */
  private boolean isStructureValid(StructureBackend.FullStructureData structure) {
    final Long id = structure.structure.getId();
    if(id == null) {
      logWarn(this + " cannot process structure without ID");
      return false;
    }
    String name = structure.structure.getName();
    if(name == null) {
      logWarn(this + " cannot process structure " + id + " because it doesn't have a name");
      return false;
    }
    String diagnostics = Structure2xArrayForest.getDiagnostics(structure.forest.getForest());
    if(diagnostics != null) {
      logWarn(this + " not processing structure " + id + " due to problems with the forest: " + diagnostics);
      return false;
    }
    return true;
  }

  /**
   * First removes every issue known to be unresolvable, whether found in this forest or in an
   * earlier one, and records each removed id in the collector. Then it replaces each remaining
   * backup id with its resolved id from myIssueResolutionMap, or 0 if there is none.
   */
  private Structure2xForest resolveForest(Structure2xForest f, final LongSetBuilder invalidIssuesCollector) {
    if(!myInvalidIssueMessages.isEmpty()) {
      final Set<Long> allInvalidIssues = myInvalidIssueMessages.keySet();
      // la returns true for an issue with no invalid message; for any other issue it adds the id
      // to the collector and returns false.
      La<Long, Boolean> filter = new La<Long, Boolean>() {
        @Override
        public Boolean la(Long issue) {
          if(!allInvalidIssues.contains(issue))
            return true;
          invalidIssuesCollector.add(issue);
          return false;
        }
      };
      f = f.filter(filter);
    }
    LongArray resolvedIssues = new LongArray();
    // The depths are copied from the filtered forest so they stay aligned with the issue list
    // built below.
    IntArray newDepths = new IntArray(f.getDepths());
    for(Iterator<LongIterator> iterator = f.getIssues().iterator(); iterator.hasNext();) {
      long issue = iterator.next().value();
      Long resolvedId = myIssueResolutionMap.get(issue);
      resolvedIssues.add(resolvedId == null ? 0 : resolvedId);
    }
    return new Structure2xArrayForest(resolvedIssues, newDepths, true);
  }

  /**
   * Collects the synchronizers that are selected and belong to a structure recorded in
   * myValidStructures, then passes the whole list to the callback in one call.
   */
  private void readSynchronizers(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing synchronizers");
    final ArrayList<SynchronizerDefinition> synchronizers = new ArrayList<SynchronizerDefinition>();
    new SectionReader("synchronizers", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(name.equals("synchronizer")) {
          if (isStructureSkipped(reader, "structureId"))
            return;
          SynchronizerDefinition definition = readSynchronizer(reader);
          if(definition != null) {
            long structureId = definition.getStructureId();
            long id = definition.getInstanceId();
            // A synchronizer whose structure was missing or rejected earlier is logged and left
            // out.
            if(myValidStructures.containsKey(structureId)) {
              synchronizers.add(definition);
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
   * Reads the id and structure id attributes, then fills the definition from the children; every
   * child's text is read first, whatever the child's name.
   */
  private SynchronizerDefinition readSynchronizer(XMLStreamReader reader) throws XMLStreamException {
    final SynchronizerDefinition r = new SynchronizerDefinition();
    long id = getMandatoryLongAttribute(reader, "id");
    long structureId = getMandatoryLongAttribute(reader, "structureId");
    r.setInstanceId(id);
    r.setStructureId(structureId);
    new SectionReader("synchronizer", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        String text = reader.getElementText().toString();
        if(name.equals("key")) {
          r.setModuleKey(text);
        } else if(name.equals("user")) {
          if(myUsersAsUserNames) {
            // Format 0.4 stores a user name, which is converted to a user key here.
            text = StructureUtil.migrateUserNameToUserKey(text);
          }
          r.setUserKey(text);
        } else if(name.equals("autosyncEnabled")) {
          // The comparison ignores case, so TRUE counts; anything else, including empty text, is
          // false.
          r.setAutosyncEnabled("true".equalsIgnoreCase(text));
        } else if(name.equals("params")) {
          // Parameters are stored base64-encoded; the UTF-8 bytes of the text are decoded into the
          // raw parameter bytes.
          byte[] bytes = Base64.decodeBase64(text.getBytes(Util.UTF8));
          r.setParameters(bytes);
        }
      }
    }.read();
    // A definition without a key element yields null, and the caller skips it.
    return r.getModuleKey() != null ? r : null;
  }

  /**
   * One ObjectMapper serves every view in the section. Views are not filtered by the structure
   * selection; whatever readView returns non-null is passed on in a single list.
   */
  private void readViews(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing views");
    final ObjectMapper mapper = new ObjectMapper();
    final List<StructureViewBean.Builder> views = new ArrayList<StructureViewBean.Builder>();
    new SectionReader("views", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(name.equals("view")) {
          StructureViewBean.Builder view = readView(reader, mapper);
          if(view != null)
            views.add(view);
        }
      }
    }.read();
    myCallback.processViews(views);
  }

  /**
   * Maps structure id to the view settings parsed from the element's JSON text; a later element
   * for the same id replaces the earlier one.
   */
  private void readViewAssociations(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing view associations");
    final ObjectMapper mapper = new ObjectMapper();
    final Map<Long, ViewSettings.Builder> viewSettings = new HashMap<Long, ViewSettings.Builder>();
    new SectionReader("viewAssociations", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(name.equals("structure")) {
          long id = getMandatoryLongAttribute(reader, "id");
          if(isStructureSkipped(id))
            return;
          String json = reader.getElementText().toString();
          ViewSettings.Builder builder = StructureUtil.fromJson(json, ViewSettings.Builder.class, mapper);
          // A null from fromJson skips that structure with a warning instead of aborting the
          // section.
          if(builder == null) {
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
   * Returns the builder only when isValid accepts it, so a rejected view is dropped without a log
   * entry. A malformed owner is logged and left unset.
   */
  private StructureViewBean.Builder readView(XMLStreamReader reader, final ObjectMapper mapper) throws XMLStreamException {
    final StructureViewBean.Builder builder = new StructureViewBean.Builder();
    final long id = getMandatoryLongAttribute(reader, "id");
    logInfo(this + " processing view " + id);
    builder.setId(id);
    new SectionReader("view", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(name.equals("name")) {
          builder.setName(reader.getElementText().toString());
        } else if(name.equals("description")) {
          builder.setDescription(reader.getElementText().toString());
        } else if(name.equals("owner")) {
          try {
            String permission = reader.getElementText().toString();
            builder.setOwner(PermissionSubject.fromEncodedString(permission, myUsersAsUserNames));
          } catch (ParseException e) {
            logWarn(this + " cannot read owner of view id " + id, e);
          }
        } else if (myReadViewPermissions && name.equals("permissions")) {
          builder.setPermissions(readPermissions(reader));
        } else if(name.equals("spec")) {
          String spec = reader.getElementText().toString();
          builder.setSpecification(StructureUtil.fromJson(spec, ViewSpecification.Builder.class, mapper));
        }
      }
    }.read();
    return builder.isValid() ? builder : null;
  }

  /**
   * Checks each perspective's structure attribute against the selection before reading its id and
   * JSON text. Only perspectives reporting isValid are kept, and all of them go to the callback in
   * one list.
   */
  private void readPerspectives(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing perspectives");
    final List<PerspectiveBean> perspectives = new ArrayList<PerspectiveBean>();
    new SectionReader("perspectives", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(name.equals("perspective")) {
          long structureId = getMandatoryLongAttribute(reader, "structure");
          if(isStructureSkipped(structureId))
            return;
          int id = getMandatoryIntAttribute(reader, "id");
          String spec = reader.getElementText().toString();
          PerspectiveBean perspective = new PerspectiveBean(id, spec);
          if(perspective.isValid()) {
            perspectives.add(perspective);
          }
        }
      }
    }.read();
    myCallback.processPerspectives(perspectives);
  }

  /**
   * Buffers per-user favorite lists and flushes them to the callback whenever the buffered id
   * count reaches FAVORITE_ENTRIES_PER_CALL. finish flushes whatever remains at the end of the
   * section.
   */
  private void readFavorites(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing favorites");
    new SectionReader("favorites", reader) {
      int favCount = 0;
      Map<String, LongList> favoriteMap = new HashMap<String, LongList>();
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(name.equals("user")) {
          String userKey = getMandatoryAttribute(reader, "name").toString();
          if(myUsersAsUserNames) {
            userKey = StructureUtil.migrateUserNameToUserKey(userKey);
          }
          LongList userFavorites = readUserFavorites(reader);
          // A user with no selected favorites is left out entirely.
          if(userFavorites.isEmpty())
            return;
          favCount += userFavorites.size();
          favoriteMap.put(userKey, userFavorites);
          if(favCount >= FAVORITE_ENTRIES_PER_CALL) {
            // The same map instance is cleared after this call, so the callback must copy anything
            // it keeps.
            myCallback.processFavorites(favoriteMap);
            favCount = 0;
            favoriteMap.clear();
          }
        }
      }
      @Override
      protected void finish(XMLStreamReader reader) throws XMLStreamException {
        if(!favoriteMap.isEmpty()) {
          myCallback.processFavorites(favoriteMap);
        }
      }
    }.read();
  }

  /**
   * Collects the selected structure ids under one user element, then sorts them and removes
   * repeats, so [5,3,5] becomes [3,5].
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

  /**
   * Dispatches each selected history element to readHistory; unselected ones are skipped once
   * their structure attribute has been read.
   */
  private void readHistories(XMLStreamReader reader) throws XMLStreamException {
    logInfo(this + " processing structure history");
    new SectionReader("histories", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(name.equals("history")) {
          if(isStructureSkipped(reader, "structure"))
            return;
          readHistory(reader);
        }
      }
    }.read();
  }

  /**
   * A history is read only if its structure was recorded as valid; otherwise it is logged and
   * skipped. Entries go out in batches of HISTORY_ENTRIES_PER_CALL plus a final partial batch, and
   * ids dropped from entry forests are recorded per structure.
   */
  private void readHistory(XMLStreamReader reader) throws XMLStreamException {
    final long structureId = getMandatoryLongAttribute(reader, "structure");
    Integer version = myValidStructures.get(structureId);
    if(version == null) {
      logWarn(this + " not processing history of structure " + structureId + ", which was not found in file or wasn't read successfully");
      return;
    }
    logInfo(this + " processing history for structure " + structureId);
    final List<Structure2xHistoryEntry> entries = new ArrayList<Structure2xHistoryEntry>(HISTORY_ENTRIES_PER_CALL);
    final LongSetBuilder invalidIssuesCollector = new LongSetBuilder();
    new SectionReader("history", reader) {
      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(name.equals("entry")) {
          Structure2xHistoryEntry entry = readEntry(structureId, reader, invalidIssuesCollector);
          entry = filterEntry(entry);
          if(entry == null)
            return;
          entries.add(entry);
          if(entries.size() < HISTORY_ENTRIES_PER_CALL)
            return;
          // The list is cleared and refilled after each call, so the callback must copy any
          // entries it keeps.
          myCallback.processHistoryEntries(entries);
          entries.clear();
        }
      }
    }.read();
    if(!entries.isEmpty()) {
      myCallback.processHistoryEntries(entries);
    }
    if(!invalidIssuesCollector.isEmpty()) {
      myInvalidHistoryIssues.put(structureId, invalidIssuesCollector.toArray());
    }
  }

  /**
   * Gathers one entry's fields from its children and builds the entry in finish, which rejects a
   * version below 2 or a missing timestamp or forest. Unset optional fields keep their defaults: 0
   * for the synchronizer, the preceding siblings and the move direction, and null for the user,
   * the type and the paths.
   */
  private Structure2xHistoryEntry readEntry(final long structureId, XMLStreamReader reader, final LongSetBuilder invalidIssuesCollector) throws XMLStreamException {
    final int version = getMandatoryIntAttribute(reader, "version");
    final Structure2xHistoryEntry[] entry = {null};
    new SectionReader("entry", reader) {
      private Long timestamp;
      private String userKey;
      private long synchronizer;
      private Structure2xHistoryEntryType type;
      private Structure2xForest forest;
      private LongList parentPathFrom;
      private long afterFrom;
      private LongList parentPathTo;
      private long afterTo;
      private int moveDirection;

      @Override
      protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
        if(name.equals("timestamp")) {
          timestamp = readTimestamp(reader);
        } else if (name.equals("username")) {
          userKey = reader.getElementText().toString();
          if(myUsersAsUserNames) {
            userKey = StructureUtil.migrateUserNameToUserKey(userKey);
          }
        } else if (name.equals("synchronizer")) {
          synchronizer = readLong(reader);
        } else if (name.equals("operation")) {
          type = readType(reader);
        } else if (name.equals("forest")) {
          forest = readForest(reader, "forest", null, invalidIssuesCollector);
        } else if (name.equals("parentPath")) {
          // The type attribute of parentPath and precedingSibling is either source or destination,
          // which selects the from field or the to field; any other value aborts.
          boolean from = isIssueListFrom(reader);
          LongList list = readIssueList(reader, "parentPath");
          if(from)
            parentPathFrom = list;
          else
            parentPathTo = list;
        } else if (name.equals("precedingSibling")) {
          boolean from = isIssueListFrom(reader);
          LongList list = readIssueList(reader, "precedingSibling");
          // Only the last id of the sibling list is kept, or 0 when the list is empty.
          if(from)
            afterFrom = StructureUtil.lastOrZero(list);
          else
            afterTo = StructureUtil.lastOrZero(list);
        } else if(name.equals("moveDirection")) {
          moveDirection = readInt(reader);
        }
      }

      private Long readTimestamp(XMLStreamReader reader) throws XMLStreamException {
        String text = reader.getElementText().toString();
        if(text.isEmpty())
          throw new XMLStreamException("empty timestamp", reader.getLocation());
        try {
          // The text is parsed as an xsd:dateTime and stored as epoch milliseconds; bad text is
          // rethrown as XMLStreamException.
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

      private Structure2xHistoryEntryType readType(XMLStreamReader reader) throws XMLStreamException {
        // An operation name with no matching entry type aborts the import.
        Structure2xHistoryEntryType type = Structure2xHistoryEntryType.forExternalName(reader.getElementText().toString());
        if(type == null)
          throw new XMLStreamException("unknown operation", reader.getLocation());
        return type;
      }

      private boolean isIssueListFrom(XMLStreamReader reader) throws XMLStreamException {
        CharArray type = getMandatoryAttribute(reader, "type");
        if (type.equals("source"))
          return true;
        else if (type.equals("destination"))
          return false;
        else
          throw new XMLStreamException("unknown issue list type", reader.getLocation());
      }

      // Reuses readForest, so the ids in the list are resolved and unresolvable ones are removed,
      // then requires every item to sit at depth 0.
      private LongList readIssueList(XMLStreamReader reader, String elementTag) throws XMLStreamException {
        Structure2xForest forest = readForest(reader, elementTag, null, invalidIssuesCollector);
        for (int i = 0; i < forest.size(); i++) {
          if (forest.getDepth(i) > 0)
            throw new XMLStreamException("issue list expected, not a tree", reader.getLocation());
        }
        return forest.getIssues();
      }

      @Override
      protected void finish(XMLStreamReader reader) throws XMLStreamException {
        if(version < 2)
          throw new XMLStreamException("illegal version", reader.getLocation());
        if(timestamp == null)
          throw new XMLStreamException("no timestamp", reader.getLocation());
        if(forest == null)
          throw new XMLStreamException("no forest", reader.getLocation());
        entry[0] = new Structure2xHistoryEntry(structureId, version, userKey, synchronizer, timestamp,
            type, forest, parentPathFrom, afterFrom, parentPathTo, afterTo, moveDirection);
      }
    }.read();
    return entry[0];
  }

  /**
   * Drops entries whose forest has diagnostics. When unresolvable issues are known, it also drops
   * entries whose forest is empty and zeroes a preceding-sibling id that is unresolvable, copying
   * the entry only when something changed.
   */
  private Structure2xHistoryEntry filterEntry(Structure2xHistoryEntry entry) {
    if(entry == null)
      return null;
    String diagnostics = Structure2xArrayForest.getDiagnostics(entry.forest);
    if (diagnostics != null) {
      logWarn(this + " not processing history entry " + entry.version + " of structure " + entry.structure + " due to problems with the forest: " + diagnostics);
      return null;
    }
    if(myInvalidIssueMessages.isEmpty())
      return entry;
    if(entry.forest.isEmpty()) {
      return null;
    }
    // Given a message for id 42, an afterFrom of 42 becomes 0; values of 0 or below are left as
    // they are.
    long afterFrom = entry.afterFrom > 0 && myInvalidIssueMessages.containsKey(entry.afterFrom) ? 0 : entry.afterFrom;
    long afterTo = entry.afterTo > 0 && myInvalidIssueMessages.containsKey(entry.afterTo) ? 0 : entry.afterTo;
    if(afterFrom == entry.afterFrom && afterTo == entry.afterTo)
      return entry;
    return new Structure2xHistoryEntry(entry.structure, entry.version, entry.userKey, entry.synchronizer, entry.timestamp,
        entry.type, entry.forest, entry.pathFrom, afterFrom, entry.pathTo, afterTo, entry.moveDirection);
  }

  /**
   * Checks only the root element and its version, without scanning the rest of the document the
   * way read() does.
   */
  public void checkBackupFile() throws IOException {
    checkBackupFile(myFile, myV03Supported);
  }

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

  /**
   * These getters return the live maps, which only read() populates; they are empty before it
   * runs.
   */
  public Map<Long, String> getInvalidIssueMessages() {
    return myInvalidIssueMessages;
  }

  public Map<Long, LongList> getInvalidHistoryIssues() {
    return myInvalidHistoryIssues;
  }

  public Map<Long, LongList> getInvalidStructureIssues() {
    return myInvalidStructureIssues;
  }

  public Map<Long, String> getStructureNames() {
    return myStructureNames;
  }

  /**
   * Advances to the first start element and checks it. A structure root needs version 1.0 and v03
   * support; a structure-backup root needs 0.4 or 2.3. A missing or unknown root gives
   * XMLStreamException, and a wrong version gives IOException. Root names are compared ignoring
   * case.
   */
  private static void validateXml(XMLStreamReader reader, boolean v03Supported) throws XMLStreamException, IOException {
    while(reader.getEventType() != XMLStreamReader.START_ELEMENT && reader.getEventType() != XMLStreamReader.END_DOCUMENT)
      reader.next();
    if(reader.getEventType() == XMLStreamReader.END_DOCUMENT) {
      throw new XMLStreamException("cannot find root tag");
    }
    String root = reader.getLocalName().toString();
    boolean v03 = "structure".equalsIgnoreCase(root);
    boolean v04v23 = "structure-backup".equalsIgnoreCase(root);
    if (v03 == false && v04v23 == false) {
      throw new XMLStreamException("the xml file is of unknown format");
    }
    CharArray version = getMandatoryAttribute(reader, "version");
    if(v03 && (version.equals("1.0") == false || v03Supported == false)) {
      throw new IOException("unsupported backup file version - made with Structure 0.3 or earlier version?");
    }
    if(v04v23 && (version.equals("0.4") == false && version.equals("2.3") == false)) {
      throw new IOException("unsupported backup file version " + version);
    }
  }

  /**
   * For a non-numeric value, the message repeats the raw attribute text and the location; a
   * missing attribute has already failed in getMandatoryAttribute.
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
    CharArray r = getAttribute(reader, name);
    if(r == null)
      throw new XMLStreamException("missing mandatory attribute " + name + " at " + reader.getLocation());
    return r;
  }

  /**
   * Scans the attributes linearly by local name; the first match wins, and null means the
   * attribute is absent.
   */
  private static CharArray getAttribute(XMLStreamReader reader, String name) {
    CharArray r = null;
    int length = reader.getAttributeCount();
    for (int i = 0; i < length; i++) {
      CharArray nm = reader.getAttributeLocalName(i);
      if(nm != null && nm.equals(name)) {
        r = reader.getAttributeValue(i);
        break;
      }
    }
    return r;
  }

  /**
   * The stream is decoded as UTF-8. Every stream opened is added to the list, and the caller must
   * close them.
   */
  public static XMLStreamReader openXml(List<InputStream> streams, File file) throws IOException, XMLStreamException {
    return XMLInputFactory.newInstance().createXMLStreamReader(openInput(streams, file), "UTF-8");
  }

  /**
   * A name ending in .xml is read as plain XML, and a name ending in .zip must hold one entry. Any
   * other name is tried as a zip first and falls back to plain reading when no entry is found. The
   * extension check ignores case.
   */
  private static InputStream openInput(List<InputStream> streams, File file) throws IOException {
    if (file == null)
      throw new IllegalStateException("backup file not specified");
    String filename = file.getName().toLowerCase(Locale.US);
    if (filename.endsWith(".xml")) {
      return openStream(file, streams);
    } else if (filename.endsWith(".zip")) {
      InputStream zip = openZip(file, streams);
      if (zip == null)
        throw new IOException("zip file is empty or corrupt");
      return zip;
    } else {
      InputStream zip = openZip(file, streams);
      return zip == null ? openStream(file, streams) : zip;
    }
  }

  /**
   * Returns a stream positioned at the content of the single entry, or null when the file cannot
   * be read as a zip or has no entry; two or more entries are an error. Probing for a second entry
   * moves past the first entry's data, so the file is opened again and positioned at the first
   * entry.
   */
  private static InputStream openZip(File file, List<InputStream> streams) throws IOException {
    InputStream in = openStream(file, streams);
    ZipInputStream zip = null;
    ZipEntry firstEntry = null;
    try {
      zip = new ZipInputStream(in);
      streams.add(zip);
      firstEntry = zip.getNextEntry();
    } catch (IOException e) {
      // cancel and nullify:
      IOUtils.closeQuietly(in);
      return null;
    }
    if(firstEntry == null) {
      // not an error here; the caller decides how to treat a file that isn't a zip with an entry
      return null;
    } else {
      // check how many files inside
      ZipEntry secondEntry = zip.getNextEntry();
      if(secondEntry != null)
        throw new IOException("too many files in the zip file");
      // The probe streams are closed and taken off the list, leaving only the reopened ones for
      // the caller to close.
      zip.close();
      streams.remove(zip);
      IOUtils.closeQuietly(in);
      in = openStream(file, streams);
      zip = new ZipInputStream(in);
      streams.add(zip);
      zip.getNextEntry();
      return zip;
    }
  }

  /**
   * Both the file stream and its buffer are tracked, so closing the list releases the file handle.
   */
  private static InputStream openStream(File file, List<InputStream> streams) throws FileNotFoundException {
    FileInputStream is = new FileInputStream(file);
    streams.add(is);
    BufferedInputStream bis = new BufferedInputStream(is);
    streams.add(bis);
    return bis;
  }

}
