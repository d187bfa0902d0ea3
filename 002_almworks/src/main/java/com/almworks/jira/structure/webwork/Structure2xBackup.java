/*
 * Admin action that backs up the Structure 2.x database to a zip file and, on success, copies that
 * file into Jira's import directory. doBackup runs the operation built by createBackupOperation
 * and records the outcome in a State. processState copies that State into fields read by the page
 * getters. A database that is too old yields the ERROR result, while other failures are kept as
 * error text in the state.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.backup.BackupOperation;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.stateful.StatefulManager;
import com.almworks.jira.structure.structure2x.Structure2xBackupOperationImpl;
import com.almworks.jira.structure.structure2x.Structure2xDatabaseException;
import com.almworks.jira.structure.structure2x.Structure2xDatabaseManager;
import com.almworks.jira.structure.structure2x.Structure2xDatabaseTooOldException;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

@SuppressWarnings("unused")
public class Structure2xBackup extends StructureBackupActionSupport<Structure2xBackup.State> {
  private static final Logger log = LoggerFactory.getLogger(Structure2xBackup.class);

  private final Structure2xDatabaseManager myDatabaseManager;

  private String myImportFilename;
  private boolean myDatabaseTooOld;

  public Structure2xBackup(StructureLicenseManager licenseManager, StructurePluginHelper helper,
    JiraHome jiraHome, StructureJobManager structureJobManager, ClusterLockService clusterLockService,
    ProcessHandleManager processHandleManager, StatefulManager statefulManager, Structure2xDatabaseManager databaseManager,
    ApplicationProperties applicationProperties)
  {
    super(licenseManager, helper, jiraHome, structureJobManager, clusterLockService, processHandleManager,
      statefulManager, applicationProperties, State.class, "secure/admin/Structure2xBackup.jspa");
    myDatabaseManager = databaseManager;
  }

  @NotNull
  protected BackupOperation createBackupOperation(File file) {
    // Built through the plugin helper, always zipped, with history inclusion taken from the form
    // value.
    return myHelper.instantiate(Structure2xBackupOperationImpl.class)
      .setFile(file)
      .setUseZip(true)
      .setBackupHistory(getBackupHistoryValue());
  }

  @Override
  protected @NotNull String getBackupProcessName() {
    return getText("str.admin.backup2x.process.name");
  }

  @Override
  protected State doBackup(BackupOperation backup) {
    // The state carries the destination path plus one outcome: the import file name on success,
    // the too-old flag, or error text.
    State state = new State();
    state.destinationFile = myDestinationFile;
    try {
      backup.backup();
      copyBackupFileToImportDirectory(state);
    } catch (Structure2xDatabaseTooOldException e) {
      // A database too old to back up is flagged without logging or error text.
      state.databaseTooOld = true;
    } catch (Structure2xDatabaseException e) {
      log.error("backup failed", e);
      // Reports the innermost cause rather than the wrapper, so the shown text is the underlying
      // database message.
      state.errorText = getErrorText(unwindException(e));
    } catch (Exception e) {
      log.error("backup failed", e);
      state.errorText = getErrorText(e);
    }
    return state;
  }

  @Override
  protected State createErrorState(String errorText) {
    State state = new State();
    state.errorText = errorText;
    return state;
  }

  @Override
  protected String processState(State state) throws ResultException {
    myImportFilename = state.importFilename;
    myDatabaseTooOld = state.databaseTooOld;
    // Only the too-old case maps to ERROR; other failures still return SUCCESS here, with their
    // error text in the state.
    return myDatabaseTooOld ? ERROR : SUCCESS;
  }

  @NotNull
  private static Throwable unwindException(Structure2xDatabaseException e) {
    Throwable report = e;
    Throwable cause = e.getCause();
    if (cause != null) {
      report = cause;
      while (true) {
        Throwable next = null;
        if (report instanceof SQLException) {
          next = ((SQLException) report).getNextException();
        }
        if (next == null) {
          next = report.getCause();
        }
        if (next == null || next == report) {
          break;
        }
        report = next;
      }
    }
    return report;
  }

  private void copyBackupFileToImportDirectory(State state) {
    File backup = new File(getDestinationFile());
    // A missing destination file means the backup produced nothing to copy.
    if (!backup.isFile())
      return; // backup failed
    File importDirectory = myJiraHome.getImportDirectory();
    if (importDirectory == null || !importDirectory.isDirectory())
      return;
    File target = new File(importDirectory, backup.getName());
    // An existing file is never overwritten, so importFilename stays null and isImportFileReady
    // reports false.
    if (target.exists()) {
      log.warn("Structure 2.x Backup: will not copy " + backup + " to " + target + " because the latter exists");
      return;
    }
    try {
      FileUtils.copyFile(backup, target);
      state.importFilename = target.getName();
    } catch (IOException e) {
      // A copy failure is only logged; the backup result is left unchanged.
      log.warn("Structure 2.x Backup: could not copy " + backup + " to " + target, e);
    }
  }

  public boolean isImportFileReady() {
    return myImportFilename != null;
  }

  public String getImportFilename() {
    return myImportFilename;
  }

  public boolean isStructure2xDatabasePresent() {
    return myDatabaseManager.isStructure2xDatabasePresentNow();
  }

  public String getDatabaseDirectory() {
    File dir = myDatabaseManager.getDatabaseDirectory();
    // Returns an empty string when the manager reports no directory.
    return dir == null ? "" : dir.getAbsolutePath();
  }

  public boolean isDatabaseTooOld() {
    return myDatabaseTooOld;
  }

  protected static class State extends BackupProcessState {
    String importFilename;
    boolean databaseTooOld;
  }
}
