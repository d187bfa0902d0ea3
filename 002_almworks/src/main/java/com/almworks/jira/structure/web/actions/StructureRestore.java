/*
 * Restores plugin data from a backup file that a system administrator names on a form. The action
 * resolves a relative name against the JIRA import directory, checks that the file exists and is a
 * readable regular file, and has the backup manager check the file's contents before anything
 * changes. If structures with issues already exist and the user has not confirmed, it stops on a
 * confirmation page. After the restore it keeps the per-issue messages, the invalid issues of each
 * structure and its history, and the structure names, which the view reads through the getters.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.backup.RestoreOperation;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.PluginRestarter;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

public class StructureRestore extends StructureAdminActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureRestore.class);

  private final StructureBackupManager myBackupManager;
  private final JiraHome myJiraHome;
  private final StructureManager myStructureManager;

  private String myRestoreFilename;
  private boolean myConfirm;
  /**
   * Maps issue id to its message; set only after a successful restore, as are the two maps below
   * and the names.
   */
  private Map<Long, String> myInvalidIssueMessages;
  private Map<Long, LongList> myInvalidStructureIssues;
  private Map<Long, LongList> myInvalidHistoryIssues;
  /**
   * Union of the structure ids keyed in both invalid-issue maps, sorted with no repeats, so the
   * view can walk each affected structure once.
   */
  private final LongArray myStructuresWithInvalidIssues = new LongArray();
  private boolean myRestartPossible;
  private Map<Long, String> myStructureNames;

  public StructureRestore(
    StructureBackupManager backupManager,
    StructureLicenseManager licenseManager, StructurePluginHelper helper,
    JiraHome jiraHome, StructureManager structureManager)
  {
    super(licenseManager, helper);
    myBackupManager = backupManager;
    myStructureManager = structureManager;
    myJiraHome = jiraHome;
    // Read once when the action is created, not on each getter call.
    myRestartPossible = PluginRestarter.isRestartPossible();
  }

  public boolean isStructurePresent() {
    return myStructureManager.hasStructuresWithIssues();
  }

  protected String action() throws ResultException {
    checkSystemAdmin();
    // A request that was not submitted shows the input form, before the license and XSRF checks
    // run.
    if (!isExecuted())
      return "input";
    checkLicensed();
    requireXsrfChecked();

    // The setter trims, so a name of only spaces counts as empty here, as does null.
    if (StringUtils.isEmpty(myRestoreFilename)) {
      addError("restoreFilename", getText("str.admin.restore.nofilename"));
      return "error";
    }

    File file = new File(myRestoreFilename);
    // A relative name such as "backup.xml" becomes that file inside the import directory; an
    // absolute path is used as given.
    if (!file.isAbsolute())
      file = new File(myJiraHome.getImportDirectory(), myRestoreFilename);
    if (!file.exists()) {
      addError("restoreFilename",
        getText("str.admin.restore.error-nofile", htmlEncode(file.getAbsolutePath())));
      return "error";
    }
    // The path exists but is a directory or cannot be read.
    if (!(file.isFile() && file.canRead())) {
      addError("restoreFilename",
        getText("str.admin.restore.noaccess", htmlEncode(file.getAbsolutePath())));
      return "error";
    }

    RestoreOperation restore = myBackupManager.restore().setFile(file);
    try {
      // Checked before the confirmation step, so a bad file is reported without asking the user to
      // confirm first.
      restore.checkBackupFile();
    } catch (Exception e) {
      logger.warn("structure restore operation: problem reading a backup file", e);
      addError("restoreFilename",
        getText("str.admin.restore.badfile", e.getMessage()));
      return "error";
    }

    // The user resubmits with confirm set to go on; with no structures holding issues, the restore
    // runs without asking.
    if (!myConfirm && isStructurePresent())
      return "confirm";

    try {
      restore.restore();
      myInvalidIssueMessages = restore.getInvalidIssues();
      myInvalidStructureIssues = restore.getInvalidStructureIssues();
      myInvalidHistoryIssues = restore.getInvalidHistoryIssues();
      // A structure can appear in both maps; for keys {3, 1} and {1, 5} the sort below leaves [1,
      // 3, 5].
      for (Long structure : myInvalidStructureIssues.keySet())
        myStructuresWithInvalidIssues.add(structure);
      for (Long structure : myInvalidHistoryIssues.keySet())
        myStructuresWithInvalidIssues.add(structure);
      myStructuresWithInvalidIssues.sortUnique();
      myStructureNames = restore.getStructureNames();
    } catch(Exception e) {
      logger.error("structure restore operation problem", e);
      addError("restoreFilename", getText("str.admin.restore.exception", htmlEncode(e.toString())));
    }
    return getResult();
  }

  public String getRestoreFilename() {
    return myRestoreFilename;
  }

  public void setRestoreFilename(String restoreFilename) {
    // Trims surrounding whitespace, so pasted paths with stray spaces still resolve; null stays
    // null.
    myRestoreFilename = restoreFilename == null ? null : restoreFilename.trim();
  }

  public boolean isConfirm() {
    return myConfirm;
  }

  public void setConfirm(boolean confirm) {
    myConfirm = confirm;
  }

  public String getInvalidIssueMessage(long issue) {
    return myInvalidIssueMessages.get(issue);
  }

  public boolean hasInvalidIssueMessage(long issue) {
    return myInvalidIssueMessages.containsKey(issue);
  }

  public LongList getInvalidIssuesForStructure(long structure) {
    LongList issues = myInvalidStructureIssues.get(structure);
    // Structures with no invalid issues get the shared empty list rather than null.
    return issues != null ? issues : LongList.EMPTY;
  }

  public LongList getInvalidIssuesForHistory(long structure) {
    LongList issues = myInvalidHistoryIssues.get(structure);
    return issues != null ? issues : LongList.EMPTY;
  }

  public LongArray getStructuresWithInvalidIssues() {
    return myStructuresWithInvalidIssues;
  }

  public String getStructureName(long structure) {
    String name = myStructureNames.get(structure);
    // Known names come back HTML-encoded; an id with no name in the backup shows as "?".
    return name != null ? htmlEncode(name) : "?";
  }

  public boolean isRestartPossible() {
    return myRestartPossible;
  }
}
