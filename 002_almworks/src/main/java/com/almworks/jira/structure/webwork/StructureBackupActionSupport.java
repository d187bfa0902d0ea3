/*
 * Base WebWork admin action that runs a backup-style operation as a background job and later shows
 * its result. When a request carries backupProcessStateId, action() loads the stored state and
 * lets the subclass render it. Otherwise it validates the filename inside the JIRA export
 * directory, asks for confirmation before overwriting, and submits a BackupJob. The job holds a
 * cluster-wide lock while the subclass's doBackup runs, saves the resulting state in
 * StatefulManager, and adds a button whose landing URL carries the state id back into this action.
 * Subclasses supply the operation, the process name, the backup itself, error states and result
 * rendering.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.backup.BackupOperation;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.stateful.StatefulManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

public abstract class StructureBackupActionSupport<S extends StructureBackupActionSupport.BackupProcessState> extends StructureAdminActionSupport {
  private static final Logger log = LoggerFactory.getLogger(StructureBackupActionSupport.class);
  /**
   * Result name returned through ResultException when the target file exists and the user has not
   * confirmed overwriting it.
   */
  private static final String CONFIRM = "confirm";
  protected final JiraHome myJiraHome;
  private final StructureJobManager myStructureJobManager;
  private final ClusterLock myBackupLock;
  private final ProcessHandleManager myProcessHandleManager;
  private final StatefulManager myStatefulManager;
  private final Class<S> myStateClass;
  private final String myLandingUrl;

  /**
   * Null means the parameter was never submitted: display then defaults to shown, but
   * getBackupHistoryValue reports false.
   */
  private Boolean myBackupHistory;
  private String myBackupFilename;
  private boolean myConfirm;
  protected String myDestinationFile;
  private long myBackupProcessStateId;

  public StructureBackupActionSupport(StructureLicenseManager licenseManager, StructurePluginHelper helper, JiraHome jiraHome, StructureJobManager structureJobManager, ClusterLockService clusterLockService, ProcessHandleManager processHandleManager, StatefulManager statefulManager, ApplicationProperties applicationProperties, Class<S> stateClass, String landingUrl) {
    super(licenseManager, helper);
    myJiraHome = jiraHome;
    myStructureJobManager = structureJobManager;
    myProcessHandleManager = processHandleManager;
    myStatefulManager = statefulManager;
    myStateClass = stateClass;
    // Joins the relative base URL and the landing path with exactly one slash, e.g. "/jira" and
    // "secure/Backup.jspa" give "/jira/secure/Backup.jspa".
    String baseUrl = StructureUtil.nn(applicationProperties.getBaseUrl(UrlMode.RELATIVE));
    if (!baseUrl.endsWith("/")) {
      baseUrl += "/";
    }
    myLandingUrl = baseUrl + landingUrl;
    // A single lock name is shared by every subclass, so only one backup of any kind runs at a
    // time across the cluster.
    myBackupLock = clusterLockService.getLockForName("com.almworks.jira.structure.backup");
  }

  @NotNull
  protected abstract BackupOperation createBackupOperation(File file);

  @NotNull
  protected abstract String getBackupProcessName();

  protected abstract S doBackup(BackupOperation operation);

  protected abstract S createErrorState(String errorText);

  protected abstract String processState(S state) throws ResultException;

  protected String action() throws ResultException {
    checkSystemAdmin();

    try {
      // A positive id means the request came from the job's result button, so no new backup is
      // started.
      if (getBackupProcessStateId() > 0) {
        return showBackupProcessState();
      }

      if (!isExecuted()) {
        return INPUT;
      }
      // XSRF is checked only on the path that starts a job; showing input or a stored result skips
      // it.
      requireXsrfChecked();

      File file = buildBackupFile();

      BackupOperation backup = createBackupOperation(file);
      // The check runs against the operation's final file, which may differ from the file built
      // from the user's name.
      setAndCheckDestinationFile(backup.getFinalFile());

      return runBackupJob(backup);
    } catch (StructureJobException e) {
      log.warn("structure backup: cannot execute background job", e);
      addError("backupFilename", getText("str.admin.backup.exception", htmlEncode(e.getLocalizedMessage())));
      return ERROR;
    } catch (RuntimeException | LinkageError e) {
      throw throwGeneralBackupProblem(e);
    }
  }

  private String runBackupJob(BackupOperation backup) throws StructureJobException, ResultException {
    // Acquiring and releasing at once is only a quick busy check. The job acquires the lock again
    // and waits up to ten minutes if another backup started in between.
    if (!myBackupLock.tryLock()) {
      log.warn("Backup is in progress");
      addError("backupFilename", getText("str.admin.backup.error.alreadyRunning"));
      return ERROR;
    } else {
      myBackupLock.unlock();
    }

    String backupProcessName = getBackupProcessName();
    ProcessDisplayParameters dispParams = new ProcessDisplayParameters.Builder()
      .withProcessName(backupProcessName)
      .build();
    ProcessHandle processHandle = myProcessHandleManager.createNew(StructureAuth.getUser(), dispParams);

    BackupJob backupJob = new BackupJob(backup, processHandle, StructureAuth.getUser());
    myStructureJobManager.execute(backupJob, "system");
    // Redirects the user to the progress page of the new process handle.
    return getRedirectToProcess(processHandle.getId(), true, false);
  }

  private String showBackupProcessState() throws ResultException {
    try {
      S state = myStatefulManager.getState(myBackupProcessStateId, myStateClass);
      // An error state shows its text and skips subclass rendering; a missing or unreadable state
      // gives the noState error instead.
      if (state.errorText != null) {
        addError("backupFilename", state.errorText);
        return ERROR;
      }
      myDestinationFile = state.destinationFile;
      return processState(state);
    } catch (StatefulManager.StateException e) {
      addError("backupFilename", getText("str.admin.backup.error.noState"));
      StructureUtil.warnExceptionIfDebug(log, "cannot show backup process state", e);
      return ERROR;
    }
  }

  protected ResultException throwGeneralBackupProblem(Throwable e) throws ResultException {
    log.error("backup problem " + e, e);
    String errorText = getErrorText(e);
    addError("backupFilename", errorText);
    throw new ResultException(ERROR);
  }

  protected String getErrorText(Throwable e) {
    String message = e.getMessage();
    if (StringUtils.isEmpty(message))
      message = e.toString();
    // Long messages are cut to 256 characters and HTML-encoded before being inserted into the
    // localized text.
    message = StringUtils.abbreviate(message, 256);
    return getText("str.admin.backup.exception", htmlEncode(message));
  }

  public File getSafeBackupDirectory() {
    return myJiraHome.getExportDirectory();
  }

  public String getSafeBackupPath() {
    File f = getSafeBackupDirectory();
    if (f == null)
      return "";

    try {
      String path = f.getCanonicalPath();
      if (path.length() > 0) {
        char last = path.charAt(path.length() - 1);
        // Appends a separator so the path works as a directory prefix, e.g. "/data/export" becomes
        // "/data/export/", which "/data/export2/x" does not start with.
        if (last != '/' && last != '\\')
          path += File.separator;
      }
      return path;
    } catch (IOException e) {
      log.warn("cannot get path", e);
      return "";
    }
  }

  public boolean isSafeBackupPathSet() {
    return getSafeBackupDirectory() != null;
  }

  public String getBackupFilename() {
    return myBackupFilename;
  }

  public void setBackupFilename(String backupFilename) {
    myBackupFilename = backupFilename;
  }

  public boolean isBackupHistoryDisplayed() {
    // True when the parameter is absent or "true", false only after an explicit non-"true" value.
    return myBackupHistory == null || myBackupHistory;
  }

  public void setBackupHistory(String backupHistory) {
    myBackupHistory = "true".equalsIgnoreCase(backupHistory);
  }

  public String getBackupHistory() {
    return String.valueOf(getBackupHistoryValue());
  }

  public boolean getBackupHistoryValue() {
    return Boolean.TRUE.equals(myBackupHistory);
  }

  public boolean isConfirm() {
    return myConfirm;
  }

  public void setConfirm(boolean confirm) {
    myConfirm = confirm;
  }

  public long getBackupProcessStateId() {
    return myBackupProcessStateId;
  }

  public void setBackupProcessStateId(long backupProcessStateId) {
    myBackupProcessStateId = backupProcessStateId;
  }

  protected void setAndCheckDestinationFile(File destinationFile) throws ResultException {
    myDestinationFile = destinationFile.getAbsolutePath();
    // A missing file needs no checks. An existing file that is unwritable is an error, and one
    // that is writable still needs the confirm flag, otherwise the CONFIRM result is raised.
    if (destinationFile.exists()) {
      if (!destinationFile.canWrite()) {
        addError("backupFilename", getText("str.admin.backup.file.unwriteable", destinationFile.getPath()));
        throw new ResultException(ERROR);
      }
      if (!myConfirm)
        throw new ResultException(CONFIRM);
    }
  }

  public String getDestinationFile() {
    return myDestinationFile;
  }

  @NotNull
  protected File buildBackupFile() throws ResultException {
    File dir = getSafeBackupDirectory();
    if (dir == null) {
      addError("backupFilename", getText("str.admin.backup.no-safe-path"));
      throw new ResultException(ERROR);
    }

    if (StringUtils.isBlank(getBackupFilename())) {
      addError("backupFilename", getText("str.admin.backup.nofilename"));
      throw new ResultException(ERROR);
    }

    // Canonicalizing resolves ".." and links. A name like "../conf/x.zip" then falls outside the
    // export directory prefix and is rejected.
    File f = new File(dir, getBackupFilename());
    try {
      String canonicalPath = f.getCanonicalPath();
      if (canonicalPath.indexOf(getSafeBackupPath()) != 0) {
        addError("backupFilename", getText("str.admin.backup.unsafe-filename", dir));
        throw new ResultException(ERROR);
      }
    } catch (IOException e) {
      addError("backupFilename", getText("str.admin.backup.invalid-filename"));
      throw new ResultException(ERROR);
    }
    return f;
  }

  /**
   * Runs on the job manager as the user who requested the backup and reports progress through the
   * process handle.
   */
  private class BackupJob extends AbstractStructureJob {
    private final BackupOperation myOperation;
    private final ProcessHandle myProcessHandle;
    private final ApplicationUser myUser;

    private BackupJob(BackupOperation operation, ProcessHandle processHandle, ApplicationUser user) {
      myOperation = operation;
      myProcessHandle = processHandle;
      myUser = user;
    }

    @Override
    protected void doJob() throws Exception {
      // The handle is marked FINISHED even when the backup fails or the lock wait times out.
      try {
        runBackupProcess();
      } finally {
        myProcessHandle.setStatus(ProcessStatus.FINISHED);
      }
    }


    private void runBackupProcess() throws InterruptedException {
      // Waits up to ten minutes for a running backup to finish; on timeout, an alreadyRunning
      // error state is stored as the result.
      if (myBackupLock.tryLock(10, TimeUnit.MINUTES)) {
        try {
          myProcessHandle.setStatus(ProcessStatus.RUNNING);
          log.warn("backup started");
          S state;
          try {
            // Any exception from the backup becomes an error state, so the user still gets a
            // result button.
            state = doBackup(myOperation);
          } catch (Exception e) {
            state = createErrorState(getErrorText(e));
          }
          setResult(state);
        } finally {
          // The nested finally releases the lock even if logging throws.
          try {
            log.warn("backup finished");
          } finally {
            myBackupLock.unlock();
          }
        }
      } else {
        setResult(createErrorState(getText("str.admin.backup.error.alreadyRunning")));
      }
    }

    private void setResult(S state) {
      // The stored state's id goes into the landing URL as backupProcessStateId, which
      // setBackupProcessStateId receives on the follow-up request.
      long stateId = myStatefulManager.putState(state);
      String url = myLandingUrl + "?backupProcessStateId=" + stateId;
      ProcessDisplayParameters newParams = new ProcessDisplayParameters.Builder(myProcessHandle.getParameters())
        .addButton(url, "str.admin.backup.process.showResult")
        .build();
      myProcessHandle.setParameters(newParams);
    }

    @Override
    public ApplicationUser getUser() {
      return myUser;
    }
  }

  /**
   * A non-null errorText marks a failed run; destinationFile is copied into the action for display
   * when the result is shown.
   */
  protected static class BackupProcessState {
    @Nullable
    String errorText;
    @Nullable
    String destinationFile;
  }
}
