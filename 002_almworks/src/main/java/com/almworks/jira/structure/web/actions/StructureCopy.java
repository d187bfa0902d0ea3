/*
 * Runs the web flow that copies a structure, optionally cloning its issues and copying its
 * synchronizers, as a process that advances in steps in the background. A first request for a
 * structure with no process id shows the input form. Submitting that form checks permissions,
 * builds a StructureCopyProcess, stores it in StatefulManager under a process id, starts its first
 * step and redirects to a status page keyed by that id. Later requests read a snapshot of the
 * process under its lock, then answer progress polls, handle cancellation, start the next step, or
 * remove the state and redirect to the copied structure. The public getters feed that snapshot and
 * the form options to the views, with defaults when no process was loaded.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.services.Progress;
import com.almworks.jira.structure.services.ProgressImpl;
import com.almworks.jira.structure.services.StatefulManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.clone.IssueCloner;
import com.almworks.jira.structure.services.clone.IssueClonerMessage;
import com.almworks.jira.structure.services.clone.IssueClonerParams;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.lang.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

public class StructureCopy extends ManageSelectedStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureCopy.class);

  /**
   * Milliseconds that action() blocks on the step's latch after starting it, so short steps are
   * already finished when the status page loads; longer steps keep running and are shown through
   * progress polling.
   */
  private static final long BACKGROUND_MAX_WAIT = 3000;
  /**
   * Shared result for every case where linking back is off or the link parameter is unusable: link
   * type id 0 with direction false.
   */
  private static final Pair<Long, Boolean> NO_LINK_BACK = Pair.of(0L, false);

  private final PermissionManager myPermissionManager;
  private final IssueLinkManager myIssueLinkManager;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final AttachmentManager myAttachmentManager;
  private final SubTaskManager mySubTaskManager;
  private final WatcherManager myWatcherManager;
  private final IssueCloner myIssueCloner;
  private final StructureJobManager myJobManager;
  private final StatefulManager myStatefulManager;
  private final StructureViewManager myViewManager;
  private final StructureSyncManager mySyncManager;

  // outgoing data
  private long myProcessId;
  /**
   * Step, status, progress and messages are copied from the process under its lock in action();
   * they stay null when no process was loaded, and the getters below then supply defaults.
   */
  private StructureCopyProcess.Step myStep;
  private StructureCopyProcess.Status myStatus;
  private Progress myProgress;
  private List<IssueClonerMessage> myMessages;
  /**
   * Filled lazily by getStructureProjects() and reused by every permission probe within the same
   * request.
   */
  private List<Project> myStructureProjects;
  /**
   * Set only on the input-form path, and only when synchronization is allowed; otherwise the
   * getter returns an empty list.
   */
  private List<SyncInstance> myActiveSynchronizers;


  public StructureCopy(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager, StructureManager structureManager,
    PermissionManager permissionManager, IssueLinkManager issueLinkManager, IssueLinkTypeManager linkTypeManager, AttachmentManager attachmentManager,
    SubTaskManager subTaskManager, WatcherManager watcherManager, IssueCloner issueCloner, StructureJobManager jobManager, StatefulManager statefulManager, StructureViewManager viewManager, StructureSyncManager syncManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager);
    myPermissionManager = permissionManager;
    myIssueLinkManager = issueLinkManager;
    myLinkTypeManager = linkTypeManager;
    myAttachmentManager = attachmentManager;
    mySubTaskManager = subTaskManager;
    myWatcherManager = watcherManager;
    myIssueCloner = issueCloner;
    myJobManager = jobManager;
    myStatefulManager = statefulManager;
    myViewManager = viewManager;
    mySyncManager = syncManager;
  }

  @Override
  protected String action() throws ResultException {
    setManageStructureAsReturnUrl();
    requireStructureAccessible();
    // Input form case: no process yet, a structure chosen, and no submission. For example,
    // processId 0 with structure 5 on a plain GET returns "input" without creating any state.
    if (myProcessId <= 0 && myStructureId > 0 && !isExecuted()) {
      checkCreateStructurePermission();
      initAction();
      if (isSynchronizationAllowed())
        myActiveSynchronizers = mySyncManager.getInstalledSynchronizersForStructure(myStructureId);
      return "input";
    }

    StructureCopyProcess process = null;
    long sourceId = 0;
    long copyId = 0;
    boolean synchronizersError = false;
    if (myProcessId > 0) {
      try {
        // A lookup failure means there is no stored state for this id. A progress poll still gets
        // the "progress" view, rendered from the getters' defaults, and any other request just
        // redirects.
        process = myStatefulManager.getState(myProcessId, StructureCopyProcess.class);
      } catch (StatefulManager.StateException e) {
        return getBoolean("progress") ? "progress" : getRedirect();
      }
      // The background job changes the process concurrently, so all fields are read inside one
      // synchronized block to give the views a consistent snapshot.
      synchronized (process.getLock()) {
        myStep = process.getStep();
        myStatus = process.getStatus();
        myProgress = process.getProgress();
        myMessages = process.getMessages();
        sourceId = process.getSourceStructureId();
        copyId = process.getCopiedStructureId();
        synchronizersError = process.hasCopySynchronizersErrors();
      }
      if (getBoolean("progress")) {
        return "progress";
      }
      if (getBoolean("cancel")) {
        return cancelProcess(process);
      }
      // Last step done: the state is dropped, so a later request with this id takes the
      // lookup-failure branch. For example, a copy with id 42 made with cloning redirects to
      // "/secure/EditStructure.jspa?id=42&justCloned=true&syncCopyError=false".
      if (myStep == StructureCopyProcess.Step.COPY_STRUCTURE && myStatus == StructureCopyProcess.Status.SUCCESS) {
        myStatefulManager.removeState(myProcessId);
        if (copyId > 0) {
          Util.updateCurrentStructureInCookie(copyId, request);
          String url = "/secure/EditStructure.jspa?id=" + copyId;
          url += process.isCloneIssues() ? "&justCloned=true" : "&justCopied=true";
          url += "&syncCopyError=" + synchronizersError;
          setDefaultReturnUrl(url);
        }
        return getRedirect();
      }
      // A failed process is removed from the store, but this request still renders the status page
      // below from the snapshot already taken.
      if (myStatus == StructureCopyProcess.Status.FAILED) {
        myStatefulManager.removeState(myProcessId);
      }
    }

    if (isExecuted()) {
      requireXsrfChecked();
      boolean proceed;
      // A new process: each permission is checked before any state is created. Keeping the
      // synchronizers' owner is honoured only for admins.
      if (process == null) {
        checkCreateStructurePermission();
        boolean cloneIssues = getBoolean("cloneIssues");
        if (cloneIssues)
          checkBulkChangePermission();
        boolean copySynchronizers = getBoolean("copySynchronizers");
        if (copySynchronizers)
          requireSynchronizationAllowed();
        boolean keepSynchronizersOwner = isAdmin() && getBoolean("keepSynchronizersOwner");
        initAction();
        process = createProcess(cloneIssues, copySynchronizers, keepSynchronizersOwner);
        myProcessId = myStatefulManager.putState(process);
        proceed = true;
      } else {
        // An existing process advances only if its last step succeeded and the submitted stepId
        // equals the current step's id, so a form resubmitted for an earlier step does not start
        // another one.
        proceed = myStatus == StructureCopyProcess.Status.SUCCESS && myStep.getId() == getInt("stepId");
      }
      if (proceed) {
        CountDownLatch latch;
        try {
          latch = process.proceed();
        } catch (StructureJobException e) {
          // If the step cannot be started, the stored state is discarded before the error is
          // shown, so no stuck process stays behind.
          myStatefulManager.removeState(myProcessId);
          throw new ResultException("error", e.getLocalizedMessage());
        }
        try {
          // give the background step a short time to finish before redirecting to the status page
          latch.await(BACKGROUND_MAX_WAIT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
          // Restores the interrupt flag that await cleared; the redirect happens anyway.
          Thread.currentThread().interrupt();
        }
      }
      setStatusAsReturnUrl();
      return getRedirect();
    } else {
      if (process != null) {
        // Points the base class at the source structure so initAction() loads it for the status
        // page.
        setId(sourceId);
        initAction();
        return "status";
      } else {
        return getRedirect();
      }
    }
  }

  private void checkCreateStructurePermission() throws ResultException {
    if (!isAllowedToCreateNewStructures())
      throw new ResultException("error", getText("s.manage.create.noaccess"));
  }

  private void checkBulkChangePermission() throws ResultException {
    // Cloning issues needs this permission code, checked only when the cloneIssues option is set.
    if (!hasPermission(33))
      throw new ResultException("error", getText("s.issue-cloner.error.no-bulk-change-permission"));
  }

  private String cancelProcess(StructureCopyProcess process) throws ResultException {
    // Maps each cancel outcome to a redirect. Finished or nothing-to-keep cases drop the state,
    // pending cases return to the status page, and when clones exist a partial structure is built
    // from them.
    StructureCopyProcess.CancelResult result = process.cancel();
    if (result == StructureCopyProcess.CancelResult.DONT_WORRY) {
      myStatefulManager.removeState(myProcessId);
    } else if (result == StructureCopyProcess.CancelResult.ALMOST_DONE) {
      setStatusAsReturnUrl();
    } else if (result == StructureCopyProcess.CancelResult.HAVE_CLONES) {
      myStatefulManager.removeState(myProcessId);
      // The state is removed before the partial structure is built. When no structure results (id
      // 0 or less), the return URL set at the start of action() is kept.
      long partialCopyId = process.createPartialStructure();
      if (partialCopyId > 0)
        setDefaultReturnUrl("/secure/StructureBoard.jspa?s=" + partialCopyId);
    } else {
      setStatusAsReturnUrl();
    }
    return getRedirect();
  }

  private void setStatusAsReturnUrl() {
    setDefaultReturnUrl("/secure/StructureCopy.jspa?processId=" + myProcessId);
  }

  private StructureCopyProcess createProcess(boolean cloneIssues, boolean copySynchronizers, boolean keepSynchronizersOwner) throws ResultException {
    // The current user becomes the synchronizers' owner only when synchronizers are copied without
    // keeping the original owner; otherwise null is passed.
    User synchronizersOwner = copySynchronizers && !keepSynchronizersOwner ? myHelper.getUser() : null;
    StructureCopyProcess process;
    try {
      // The forest is read for the current user when the process is created, so the process works
      // from that forest.
      process = new StructureCopyProcess(myStructureManager, myViewManager, myJobManager, mySyncManager, cloneIssues, myIssueCloner, copySynchronizers, synchronizersOwner, myStructure,
        myStructure.getForest(myHelper.getUser(), false), myHelper.getUser());
    } catch (StructureException e) {
      throw new ResultException("error", e.getLocalizedMessage());
    }
    // Cloner options are read from the request only when issues are cloned.
    if (cloneIssues)
      process.setClonerParams(createClonerParams());
    return process;
  }

  private static IssueClonerParams createClonerParams() throws ResultException {
    Pair<Long, Boolean> pair = getLinkTypeIdAndDirection();
    return new IssueClonerParams(
      getLong("targetProject"),
      getString("summaryPrefix"),
      getString("summarySuffix"),
      getString("labels"),
      pair.first(),
      pair.second(),
      getBoolean("cloneComments"),
      getBoolean("cloneAttachments"),
      getBoolean("cloneLinks"),
      getBoolean("cloneSubTasks"),
      getBoolean("cloneWatchers"),
      getBoolean("sendMail")
    );
  }

  /**
   * Parses the "link" parameter as "<typeId>:<direction>", where a true flag means inward. For
   * example, "7:inward" gives (7, true), "7:outward" gives (7, false), and "abc" or a missing
   * value gives NO_LINK_BACK.
   */
  private static Pair<Long, Boolean> getLinkTypeIdAndDirection() {
    if (!getBoolean("linkBack"))
      return NO_LINK_BACK;
    String link = getString("link");
    if (link == null || link.isEmpty())
      return NO_LINK_BACK;
    // matches() must cover the whole string, so extra text around the id and direction is
    // rejected.
    Matcher m = Pattern.compile("(\\d+):(outward|inward)").matcher(link);
    if (!m.matches())
      return NO_LINK_BACK;
    Long typeId = Util.lvn(m.group(1));
    // Util.lvn may yield null for the digits; that case falls back to no link back.
    if (typeId == null)
      return NO_LINK_BACK;
    return Pair.of(typeId, "inward".equals(m.group(2)));
  }

  @Override
  protected PermissionLevel getRequiredStructurePermissionLevel() {
    return PermissionLevel.VIEW;
  }

  public Collection<Project> getAvailableTargetProjects() {
    // The target project choices are the structure's projects that the current user can access
    // under permission code 11.
    return JiraFunc.accessibleBy(myHelper.getUser(), 11).filter(getStructureProjects());
  }

  public boolean canPossiblyLinkIssues() {
    // The canPossibly* methods are true when at least one of the structure's projects grants the
    // permission to the current user, plus any feature switch tested alongside it.
    return myIssueLinkManager.isLinkingEnabled() && possiblyHasPermission(21);
  }

  public boolean canPossiblyComment() {
    return possiblyHasPermission(15);
  }

  public boolean canPossiblyAttach() {
    return myAttachmentManager.attachmentsEnabled() && possiblyHasPermission(19);
  }

  public boolean canPossiblyCreateSubtasks() {
    return mySubTaskManager.isSubTasksEnabled();
  }

  public boolean canPossiblyEditWatchers() {
    return myWatcherManager.isWatchingEnabled() && possiblyHasPermission(32);
  }

  public boolean canPossiblyDisableMailNotifications() {
    // True with the global permission 0 or, failing that, with project permission 23 in any
    // structure project.
    return myHelper.hasPermission(0, myHelper.getUser()) || possiblyHasPermission(23);
  }

  private boolean possiblyHasPermission(int permission) {
    // A non-null result from find means at least one project matched.
    return JiraFunc.accessibleBy(myHelper.getUser(), permission).find(getStructureProjects(), true) != null;
  }

  private List<Project> getStructureProjects() {
    if (myStructureProjects == null)
      myStructureProjects = myHelper.getStructureProjectsForCurrentUser();
    return myStructureProjects;
  }

  public Collection<IssueLinkType> getAvailableLinkTypes() {
    return myLinkTypeManager.getIssueLinkTypes();
  }

  public boolean isSystemCloneLinkType(IssueLinkType type) {
    // Compares by link type id; a null argument or no system clone type gives false.
    if (type == null)
      return false;
    IssueLinkType systemType = myIssueCloner.getSystemCloneLinkType();
    if (systemType == null)
      return false;
    return Util.equals(systemType.getId(), type.getId());
  }

  public long getProcessId() {
    return myProcessId;
  }

  public void setProcessId(long processId) {
    myProcessId = processId;
  }

  public StructureCopyProcess.Step getStep() {
    // The defaults INITIAL, SUCCESS, an empty progress and no messages let the views render when
    // no process snapshot was read.
    return myStep == null ? StructureCopyProcess.Step.INITIAL : myStep;
  }

  public StructureCopyProcess.Status getStatus() {
    return myStatus == null ? StructureCopyProcess.Status.SUCCESS : myStatus;
  }

  public Progress getProgress() {
    return myProgress == null ? new ProgressImpl() : myProgress;
  }

  public List<IssueClonerMessage> getMessages() {
    if (myMessages == null)
      return Collections.emptyList();
    return myMessages;
  }

  public boolean hasClonerErrors() {
    for (IssueClonerMessage message : getMessages()) {
      if (isError(message))
        return true;
    }
    return false;
  }

  public boolean isError(IssueClonerMessage message) {
    return message.getSeverity() == IssueClonerMessage.Severity.ERROR;
  }

  public String formatMessage(IssueClonerMessage message) {
    // Picks the error or warning key, then a ".field" variant when both issue and field are set,
    // an ".issue" variant when only the issue is set, and the base key otherwise.
    String key = "s.manage.copy.+" + (isError(message) ? "error" : "warning") + "+";
    if (message.getField() != null && message.getIssue() != null)
      return getText(key + ".field", message.getIssue(), message.getField(), message.getText());
    else if (message.getIssue() != null)
      return getText(key + ".issue", message.getIssue(), message.getText());
    else
      return getText(key, message.getText());
  }

  public List<SyncInstance> getActiveSynchronizers() {
    return myActiveSynchronizers == null ? Collections.emptyList() : myActiveSynchronizers;
  }
}
