/*
 * Runs a Structure restore from a backup file as a two-request admin flow. A submitted form is
 * checked for admin rights, license and XSRF, and the file path is resolved and validated against
 * the current and then the 2.x backup reader. Confirmation is required when structures with
 * content already exist. The restore then starts as a background RestoreJob and the browser is
 * redirected to its process page. The job saves a RestoreResult in the StatefulManager, and a
 * later request carrying that state id loads it into the fields that the page getters read.
 * Buttons on the process page are added and removed by rebuilding the handle's display parameters.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.integers.LongList;
import com.almworks.integers.LongSortedSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.backup.ErrorsContainer;
import com.almworks.jira.structure.api.backup.RestoreOperation;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.process.ProgressGauge;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.backup.ErrorsContainerImpl;
import com.almworks.jira.structure.backup.RestoreOperationImpl2x;
import com.almworks.jira.structure.stateful.StatefulManager;
import com.almworks.jira.structure.structure.StructureManagerInternals;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureRestore extends StructureAdminActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureRestore.class);

  private final StructureBackupManager myBackupManager;
  private final JiraHome myJiraHome;
  private final StructureManagerInternals myStructureManager;
  private final ProcessHandleManager myProcessHandleManager;
  private final StructureJobManager myStructureJobManager;
  private final StatefulManager myStatefulManager;
  private final Pinger myPinger;

  // Set only through setStateId; a non-null value makes action() display a stored result instead
  // of starting a restore.
  private Long myStateId;

  private boolean myAborted;

  private String myRestoreFilename;
  private boolean myConfirm;
  private boolean myRestoreHistories;

  // The result fields below are filled only by showRestoreResult, so the error getters further
  // down work only on the result-display request.
  private Map<Long, String> myStructureNames;
  private String myUnownedGlobalStructure;

  private ErrorsContainer myErrorsContainer;

  public StructureRestore(StructureLicenseManager licenseManager, StructurePluginHelper helper,
    StructureBackupManager backupManager, JiraHome jiraHome, StructureManagerInternals structureManager,
    ProcessHandleManager processHandleManager, StructureJobManager structureJobManager,
    StatefulManager statefulManager, Pinger pinger) {
    super(licenseManager, helper);
    myBackupManager = backupManager;
    myJiraHome = jiraHome;
    myStructureManager = structureManager;
    myProcessHandleManager = processHandleManager;
    myStructureJobManager = structureJobManager;
    myStatefulManager = statefulManager;
    myPinger = pinger;
  }

  // Counts structures regardless of the current user's access, so content the admin cannot see
  // still triggers the confirmation step.
  public boolean isStructurePresent() {
    return myStructureManager.hasStructuresWithContentNoAccessCheck();
  }

  // The admin check comes first for every request, but a state-id request returns before the
  // license and XSRF checks because it only reads a stored result. A request that was not executed
  // gets the input form.
  @Override
  protected String action() throws ResultException {
    checkSystemAdmin();

    if (myStateId != null)
      return showRestoreResult();

    if (!isExecuted())
      return "input";

    checkLicensed();

    requireXsrfChecked();

    if (StringUtils.isEmpty(myRestoreFilename)) {
      addError("restoreFilename", getText("str.admin.restore.nofilename"));
      return "error";
    }

    // A relative name is resolved against the JIRA import directory, so "backup.zip" becomes that
    // directory's backup.zip; an absolute path is used as given.
    File file = new File(myRestoreFilename);
    if (!file.isAbsolute()) {
      file = new File(myJiraHome.getImportDirectory(), myRestoreFilename);
    }

    if (!file.exists()) {
      addError("restoreFilename", getText("str.admin.restore.error-nofile", htmlEncode(file.getAbsolutePath())));
      return "error";
    }

    // A directory or an unreadable file falls through to the no-access error.
    if (file.isFile() && file.canRead()) {
      RestoreOperation restore = myBackupManager.restore().setFile(file);
      try {
        // If the current reader rejects the file, a 2.x reader is tried on the same file. Only
        // when both fail is the error reported; both exceptions are logged, and the first one's
        // message is shown.
        restore.checkBackupFile();
      } catch (Exception firstException) {
        // fall back to the 2.x backup reader
        restore = myHelper.instantiate(RestoreOperationImpl2x.class).setFile(file);
        try {
          restore.checkBackupFile();
        } catch (Exception secondException) {
          logger.warn("structure restore operation: problem reading a backup file", firstException);
          logger.warn("structure restore operation: problem reading a backup file", secondException);
          addError("restoreFilename", getText("str.admin.restore.badfile", firstException.getMessage()));
          return "error";
        }
      }

      // When confirmation is needed, this prepared operation is discarded, and the confirmed
      // resubmission checks the file again from the start.
      restore.setRestoreHistory(myRestoreHistories);

      if (!myConfirm && isStructurePresent()) {
        return "confirm";
      }

      // Scheduling failures become a form error, while runtime and linkage errors are logged and
      // end the request with the general error result.
      try {
        return runRestore(restore);
      } catch (StructureJobException e) {
        logger.warn("structure restore: cannot execute background job", e);
        addError("restoreFilename", getText("str.admin.restore.exception", htmlEncode(e.getLocalizedMessage())));
        return "error";
      } catch (RuntimeException | LinkageError e) {
        throw throwGeneralRestoreProblem(e);
      }
    } else {
      addError("restoreFilename", getText("str.admin.restore.noaccess", htmlEncode(file.getAbsolutePath())));
      return "error";
    }
  }

  // A missing or unreadable state id produces the no-state error. Null errors and names are
  // replaced by empty values so the page getters do not dereference null. An unsuccessful result
  // that carries an exception is rethrown as the general problem.
  private String showRestoreResult() throws ResultException {
    try {
      RestoreResult result = myStatefulManager.getState(myStateId, RestoreResult.class);

      myAborted = result.isAborted();
      myRestoreFilename = result.getFilename();
      myErrorsContainer = result.getRestoreErrors();
      myUnownedGlobalStructure = result.getUnownedGlobalStructure();
      myStructureNames = result.getStructureNames();

      if (myErrorsContainer == null) {
        myErrorsContainer = new ErrorsContainerImpl();
      }
      if (myStructureNames == null) {
        myStructureNames = Collections.emptyMap();
      }

      if (result.isSucceeded()) {
        return "success";
      } else {
        Throwable exception = result.getException();
        if (exception != null) {
          throw throwGeneralRestoreProblem(exception);
        } else {
          return "error";
        }
      }
    } catch (StatefulManager.StateException e) {
      addError("restoreFilename", getText("str.admin.restore.error.noState"));
      StructureUtil.warnExceptionIfDebug(logger, "cannot show restore process state", e);
      return "error";
    }
  }

  // Always throws and never returns. The ResultException return type only lets callers write
  // "throw throwGeneralRestoreProblem(e)", so the compiler treats that branch as ending.
  private ResultException throwGeneralRestoreProblem(Throwable e) throws ResultException {
    logger.error("structure restore operation problem", e);
    addError("restoreFilename", getText("str.admin.restore.exception", htmlEncode(e.toString())));
    throw new ResultException("error");
  }

  // Returns as soon as the job is scheduled, so the redirect leads to a process page while the
  // restore is still running. The job captures the current user at scheduling time.
  private String runRestore(RestoreOperation restore) throws StructureJobException, ResultException {
    ProcessDisplayParameters dispParams = new ProcessDisplayParameters.Builder()
      .withProcessName("str.admin.restore.process.name")
      .build();
    ProcessHandle processHandle = myProcessHandleManager.createNew(StructureAuth.getUser(), dispParams);
    RestoreJob job = new RestoreJob(restore, processHandle, StructureAuth.getUser());
    myStructureJobManager.execute(job, "system");
    return getRedirectToProcess(processHandle.getId(), true, true);
  }

  // Reads the structure with id 1 with elevated rights and returns its name only when it has no
  // owner. It returns null when the structure is owned or cannot be read.
  private String getUnownedGlobalStructureName() {
    return StructureAuth.sudo(new SimpleCallable<String>() {
      @Override
      public String call() throws RuntimeException {
        try {
          Structure s = myStructureManager.getStructure(1L, PermissionLevel.VIEW);
          ApplicationUser owner = s.getOwner();
          return owner == null ? s.getName() : null;
        } catch (StructureException e) {
          return null;
        }
      }
    });
  }

  public String getUnownedGlobalStructure() {
    return myUnownedGlobalStructure;
  }

  public String getRestoreFilename() {
    return myRestoreFilename;
  }

  public void setRestoreFilename(String restoreFilename) {
    // Surrounding whitespace is removed, so " backup.zip " becomes "backup.zip".
    myRestoreFilename = restoreFilename == null ? null : restoreFilename.trim();
  }

  public boolean isConfirm() {
    return myConfirm;
  }

  public void setConfirm(boolean confirm) {
    myConfirm = confirm;
  }

  public boolean isRestoreHistories() {
    return myRestoreHistories;
  }

  public void setRestoreHistories(boolean restoreHistories) {
    myRestoreHistories = restoreHistories;
  }

  // Issue items are looked up by their numeric id in the issue map, and all other items by
  // identity in the item map. Returns null when there is no message.
  public String getInvalidItemMessage(ItemIdentity itemId) {
    return CoreIdentities.isIssue(itemId)
      ? myErrorsContainer.getInvalidIssueMessages().get(itemId.getLongId())
      : myErrorsContainer.getInvalidItemMessages().get(itemId);
  }

  public boolean hasInvalidItemMessage(ItemIdentity itemId) {
    return CoreIdentities.isIssue(itemId)
      ? myErrorsContainer.getInvalidIssueMessages().containsKey(itemId.getLongId())
      : myErrorsContainer.getInvalidItemMessages().containsKey(itemId);
  }

  // A structure with no recorded invalid items yields an empty set rather than null, so the page
  // can iterate over the result directly.
  public Collection<ItemIdentity> getInvalidItemsForStructure(long structure) {
    ItemIdentitySet items = myErrorsContainer.getInvalidStructureItems().get(structure);
    return items != null ? items : (Collection<ItemIdentity>) Collections.<ItemIdentity>emptySet();
  }

  public Collection<ItemIdentity> getInvalidItemsForHistory(long structure) {
    ItemIdentitySet items = myErrorsContainer.getInvalidHistoryItems().get(structure);
    return items != null ? items : (Collection<ItemIdentity>) Collections.<ItemIdentity>emptySet();
  }

  public LongSortedSet getInvalidStructures() {
    return myErrorsContainer.getInvalidStructures();
  }

  // Names are HTML-encoded, and an id with no recorded name is shown as "?".
  public String getStructureName(long structure) {
    String name = myStructureNames.get(structure);
    return name != null ? htmlEncode(name) : "?";
  }

  public LongList getInvalidSynchronizersForStructure(long structure) {
    LongList synchronizers = myErrorsContainer.getInvalidStructureSynchronizers().get(structure);
    return StructureUtil.nnv(synchronizers, LongList.EMPTY);
  }

  public String getInvalidSynchronizerMessage(long synchronizer) {
    return myErrorsContainer.getInvalidSynchronizerMessages().get(synchronizer);
  }

  public boolean hasInvalidSynchronizerMessage(long synchronizer) {
    return myErrorsContainer.getInvalidSynchronizerMessages().containsKey(synchronizer);
  }

  public List<String> getOtherStructureProblems(long structure) {
    return myErrorsContainer.getStructureOtherProblems().get(structure);
  }

  public Collection<String> getStructureFieldResolutionProblems(long structure) {
    return myErrorsContainer.getStructureFieldResolutionProblems().get(structure);
  }

  public List<String> getOtherProblems() {
    return myErrorsContainer.getOtherProblems();
  }

  public boolean hasOtherProblems() {
    return !myErrorsContainer.getOtherProblems().isEmpty();
  }

  public boolean isAborted() {
    return myAborted;
  }

  public void setStateId(long stateId) {
    myStateId = stateId;
  }

  // Runs the restore on a job thread and reports progress while it runs. It registers itself with
  // the Pinger so that ping is called periodically during the restore.
  private class RestoreJob extends AbstractStructureJob implements Pinger.Pingable {
    private final RestoreOperation myRestore;
    private final ProcessHandle myProcessHandle;
    private final ApplicationUser myUser;

    public RestoreJob(RestoreOperation restore, ProcessHandle processHandle, ApplicationUser user) {
      myRestore = restore;
      myProcessHandle = processHandle;
      myUser = user;
    }

    @Override
    protected void doJob() throws Exception {
      myProcessHandle.setStatus(ProcessStatus.RUNNING);
      showAbortButton(true);
      ping(0);

      RestoreResult result = new RestoreResult();
      // Reads the enclosing action's filename field, because this is an inner class of the action
      // that scheduled it.
      result.setFilename(myRestoreFilename);

      myPinger.ping(this, 1000L);
      try {
        myRestore.restore();
        result.setSucceeded(true);
        // A cancelled restore that returns normally is still recorded as succeeded, with the
        // aborted flag set.
        result.setAborted(myProcessHandle.isCancelled());
        result.setRestoreErrors(myRestore.getErrorsContainer());
        result.setStructureNames(myRestore.getStructureNames());
        result.setUnownedGlobalStructure(getUnownedGlobalStructureName());
      } catch (Exception | LinkageError e) {
        result.setException(e);

        ErrorsContainer errors = result.getRestoreErrors();
        if (errors == null) {
          errors = new ErrorsContainerImpl();
          result.setRestoreErrors(errors);
        }
        ((ErrorsContainerImpl) errors).reportProblem(getText("str.admin.restore.exception", htmlEncode(e.toString())));
      } finally {
        try {
          myProcessHandle.setStatus(ProcessStatus.FINISHED);
          showAbortButton(false);
        } finally {
          myPinger.stopPinging(this);
        }
        ping(0);
        setResult(result);
      }
    }

    @Override
    public boolean ping(long now) throws Exception {
      ProgressGauge progress = myRestore.getProgressGauge();
      myProcessHandle.setProgress(progress.getActivity(), progress.getPercentComplete());
      if (myProcessHandle.isCancelled()) {
        progress.cancel();
        showAbortButton(false);
      }
      return true;
    }

    public ApplicationUser getUser() {
      return myUser;
    }

    /**
     * Stores the result and adds a button that links back to this action with the new state id.
     * The result-display branch of action() then loads it.
     */
    private void setResult(RestoreResult result) {
      final long stateId = myStatefulManager.putState(result);
      final String url = StructureUtil.getBaseUrl() + "/secure/admin/StructureRestore.jspa?stateId=" + stateId;
      addButton(myProcessHandle, url, "str.admin.restore.process.showResult");
    }

    /**
     * The URL doubles as the button's identity, so showing and hiding use the same string to match
     * the button.
     */
    private void showAbortButton(boolean show) {
      final String url = "javascript:require('structure/process').cancel('sw.admin.restore.process.abort-confirm');";
      if (show) {
        addButton(myProcessHandle, url, "str.admin.restore.process.abort");
      } else {
        removeButton(myProcessHandle, url);
      }
    }
  }

  // Adds the button only when no existing button has the same URL, so repeated calls do not create
  // duplicates.
  private static void addButton(ProcessHandle handle, String url, String i18nKey, Object... args) {
    ProcessDisplayParameters oldParams = handle.getParameters();
    if (oldParams == null || oldParams.getButtons().stream()
        .noneMatch(b -> url.equals(b.getUrl()))) {
      ProcessDisplayParameters.Builder builder =
        oldParams == null ? new ProcessDisplayParameters.Builder() : new ProcessDisplayParameters.Builder(oldParams);
      handle.setParameters(builder.addButton(url, i18nKey, args).build());
    }
  }

  // Builds new parameters containing only the old name and the buttons whose URL differs from the
  // given one.
  private static void removeButton(ProcessHandle handle, String url) {
    ProcessDisplayParameters oldParams = handle.getParameters();
    if (oldParams == null || oldParams.getButtons().isEmpty()) {
      return;
    }
    ProcessDisplayParameters newParams = new ProcessDisplayParameters();
    newParams.setName(oldParams.getName());
    newParams.setButtons(oldParams.getButtons().stream()
      .filter(b -> !url.equals(b.getUrl()))
      .collect(Collectors.toList()));
    handle.setParameters(newParams);
  }

  // Written by the job thread and read by a later web request through the StatefulManager; every
  // accessor is synchronized.
  private static class RestoreResult {
    private Throwable myException;
    private boolean mySucceeded;
    private boolean myAborted;
    private ErrorsContainer myRestoreErrors;
    private Map<Long, String> myStructureNames;
    private String myUnownedGlobalStructure;
    private String myFilename;

    public synchronized void setSucceeded(boolean succeeded) {
      mySucceeded = succeeded;
    }

    public synchronized void setAborted(boolean aborted) {
      myAborted = aborted;
    }

    public synchronized void setRestoreErrors(ErrorsContainer restoreErrors) {
      myRestoreErrors = restoreErrors;
    }

    public synchronized void setStructureNames(Map<Long, String> structureNames) {
      myStructureNames = structureNames;
    }

    public synchronized void setUnownedGlobalStructure(String unownedGlobalStructure) {
      myUnownedGlobalStructure = unownedGlobalStructure;
    }

    public synchronized void setException(Throwable exception) {
      myException = exception;
    }

    public synchronized Throwable getException() {
      return myException;
    }

    public synchronized boolean isSucceeded() {
      return mySucceeded;
    }

    public synchronized boolean isAborted() {
      return myAborted;
    }

    public synchronized ErrorsContainer getRestoreErrors() {
      return myRestoreErrors;
    }

    public synchronized Map<Long, String> getStructureNames() {
      return myStructureNames;
    }

    public synchronized String getUnownedGlobalStructure() {
      return myUnownedGlobalStructure;
    }

    public synchronized void setFilename(String filename) {
      myFilename = filename;
    }

    public synchronized String getFilename() {
      return myFilename;
    }
  }
}
