/*
 * A web action that runs the copying of a structure as a multi-step background process, with
 * optional cloning of its issues and copying of its synchronizers. The first request, with a
 * structure id and no process id, shows the input form. A submitted form checks permissions,
 * builds a StructureCopyProcess, stores it in the StatefulManager under a new process id and
 * starts its first step. Later requests carry that id: they snapshot the process state under its
 * lock, then render progress, cancel, advance a step, or redirect to the new structure once
 * COPY_STRUCTURE succeeds. Public getters feed state and permission hints to the page templates.
 */
package com.almworks.jira.structure.web.actions.copy;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.folder.FolderManager;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.SyncInstance;
import com.almworks.jira.structure.services.Progress;
import com.almworks.jira.structure.services.ProgressImpl;
import com.almworks.jira.structure.services.StatefulManager;
import com.almworks.jira.structure.services.clone.IssueCloner;
import com.almworks.jira.structure.services.clone.IssueClonerMessage;
import com.almworks.jira.structure.services.clone.IssueClonerParams;
import com.almworks.jira.structure.services2g.StructureRecentsManager;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.web.actions.ManageSelectedStructureActionSupport;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import webwork.action.ResultException;

public class StructureCopy extends ManageSelectedStructureActionSupport {
    /**
     * max time (ms) the request waits for a started step to finish before the user is redirected to the status page.
     */
    private static final long BACKGROUND_MAX_WAIT = 3000;
    /**
     * Returned whenever link-back is off or the link parameter cannot be parsed: type id 0 and
     * direction false, which means outward, because the flag is true only for "inward".
     */
    private static final Pair<Long, Boolean> NO_LINK_BACK = Pair.of(0L, false);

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
    private final RowManager myRowManager;
    private final FolderManager myFolderManager;
    private final IssueService myIssueService;
    private final ForestService myForestService;

    /**
     * Bound from the request through setProcessId; zero or negative means no process is attached
     * to this request.
     */
    private long myProcessId;
    /**
     * These four fields are copied from the stored process under its lock; while no process is
     * loaded they stay unset and the getters below supply defaults.
     */
    private CopyStep myStep;
    private CopyStatus myStatus;
    private Progress myProgress;
    /**
     * Starts as an empty list so getMessages and hasClonerErrors work before any process has been
     * loaded.
     */
    private List<IssueClonerMessage> myMessages = Lists.newArrayList();

    /**
     * Lazily filled by getStructureProjects and reused by every permission check within the same
     * request.
     */
    private List<Project> myStructureProjects;
    /**
     * Filled only when the input form is shown and synchronization is allowed; otherwise null,
     * which getActiveSynchronizers turns into an empty list.
     */
    private List<SyncInstance> myActiveSynchronizers;

    public StructureCopy(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
        ProjectManager projectManager, StructureManager structureManager,
        IssueLinkManager issueLinkManager, IssueLinkTypeManager linkTypeManager, AttachmentManager attachmentManager, SubTaskManager subTaskManager,
        WatcherManager watcherManager, IssueCloner issueCloner, StructureJobManager jobManager, StatefulManager statefulManager,
        StructureViewManager viewManager, StructureSyncManager syncManager, RowManager rowManager,
        FolderManager folderManager,
        IssueService issueService, StructureRecentsManager recentsManager, ForestService forestService)
    {
        super(helper, projectRoleManager, projectManager, structureManager, recentsManager);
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
        myRowManager = rowManager;
        myFolderManager = folderManager;
        myIssueService = issueService;
        myForestService = forestService;
    }

    @SuppressWarnings({"SynchronizationOnLocalVariableOrMethodParameter"})
    protected String action() throws ResultException {
        setManageStructureAsReturnUrl();
        requireStructureAccessible();
        // Input form case: no process id, a chosen structure and isExecuted() false, so only the
        // form data and the structure's installed synchronizers are prepared.
        if (myProcessId <= 0 && myStructureId > 0 && !isExecuted()) {
            checkCreateStructurePermission();
            initAction();
            if (isSynchronizationAllowed()) {
                myActiveSynchronizers = mySyncManager.getInstalledSynchronizersForStructure(myStructureId);
            }
            return INPUT;
        }
        StructureCopyProcess process = null;
        long sourceId = 0L;
        if (myProcessId > 0) {
            try {
                // An expired or unknown id throws StateException; progress polls still get the
                // progress view, and other requests are redirected.
                process = myStatefulManager.getState(myProcessId, StructureCopyProcess.class);
            } catch (StatefulManager.StateException e) {
                // process is expired
                return getBoolean("progress") ? "progress" : getRedirect();
            }
            long copyId;
            boolean synchronizersError;
            int cloneErrors;
            // All fields are read inside one lock so step, status, messages and result ids form a
            // single consistent snapshot while the process may be changing them.
            synchronized (process.getLock()) {
                myStep = process.getStep();
                myStatus = process.getStatus();
                myProgress = process.getProgress();
                myMessages = process.getMessages();
                sourceId = process.getSourceStructureId();
                copyId = process.getCopiedStructureId();
                synchronizersError = process.hasCopySynchronizersErrors();
                cloneErrors = process.getCloneErrors();
            }
            if (getBoolean("progress")) {
                return "progress";
            }
            if (getBoolean("cancel")) {
                return cancelProcess(process);
            }
            // Final success: the state is removed and, with copyId 42, cloning on, no synchronizer
            // error and 0 clone errors, the URL becomes
            // "/secure/EditStructure.jspa?id=42&justCloned=true&syncCopyError=false&issueCloneErrors=0".
            // With copyId 0 the return URL set at the start of action() is kept.
            if (myStep == CopyStep.COPY_STRUCTURE && myStatus == CopyStatus.SUCCESS) {
                myStatefulManager.removeState(myProcessId);
                if (copyId > 0) {
                    String url = "/secure/EditStructure.jspa?id=" + copyId;
                    url += process.isCloneIssues() ? "&justCloned=true" : "&justCopied=true";
                    url += "&syncCopyError=" + synchronizersError;
                    url += "&issueCloneErrors=" + cloneErrors;
                    setDefaultReturnUrl(url);
                }
                return getRedirect();
            }
            // A failed process is dropped from storage, but this request still goes on with the
            // loaded snapshot, so the status page can show the failed step and its messages.
            if (myStatus == CopyStatus.FAILED) {
                myStatefulManager.removeState(myProcessId);
            }
        }
        if (isExecuted()) {
            // Each submission that creates or advances a process must pass the XSRF check first.
            requireXsrfChecked();
            boolean proceed;
            if (process == null) {
                // Permissions are checked again here because the submission can arrive without the
                // form having been shown.
                checkCreateStructurePermission();
                boolean cloneIssues = getBoolean("cloneIssues");
                if (cloneIssues) {
                    checkBulkChangePermission();
                }
                boolean copySynchronizers = getBoolean("copySynchronizers");
                if (copySynchronizers) {
                    requireSynchronizationAllowed();
                }
                // The request flag is honoured only for administrators; for anyone else it is
                // false whatever was sent.
                boolean keepSynchronizersOwner = isAdmin() && getBoolean("keepSynchronizersOwner");
                initAction();
                process = createProcess(cloneIssues, copySynchronizers, keepSynchronizersOwner);
                // putState assigns the id that later requests pass back through the status URL.
                myProcessId = myStatefulManager.putState(process);
                proceed = true;
            } else {
                // An existing process advances only when its current step succeeded and the posted
                // stepId equals that step's id, so a submission naming any other step does not
                // move it.
                proceed = (myStatus == CopyStatus.SUCCESS && myStep.getId() == getInt("stepId"));
            }
            if (proceed) {
                CountDownLatch latch;
                try {
                    // If the step cannot be started, the stored state is removed and the job error
                    // is shown to the user.
                    latch = process.proceed();
                } catch (StructureJobException e) {
                    myStatefulManager.removeState(myProcessId);
                    throw new ResultException(ERROR, e.getLocalizedMessage());
                }
                try {
                    // await returns as soon as the latch reaches zero; otherwise, after
                    // BACKGROUND_MAX_WAIT, the request stops waiting and the user is redirected to
                    // the status page.
                    latch.await(BACKGROUND_MAX_WAIT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException clears.
                    Thread.currentThread().interrupt();
                }
            }
            setStatusAsReturnUrl();
            return getRedirect();
        } else if (process != null) {
            // The status page needs the source structure, so the id is reset to the process's
            // source before initAction loads it.
            setId(sourceId);
            initAction();
            return "status";
        }
        // Reached when no form was submitted and no process was loaded, for example when neither a
        // process id nor a structure id was given.
        return getRedirect();
    }

    private void checkCreateStructurePermission() throws ResultException {
        if (!isAllowedToCreateNewStructures()) {
            throw new ResultException(ERROR, getText("s.manage.create.noaccess"));
        }
    }

    private void checkBulkChangePermission() throws ResultException {
        if (!getGlobalPermissionManager().hasPermission(GlobalPermissionKey.BULK_CHANGE, StructureAuth.getUser())) {
            throw new ResultException(ERROR, getText("s.issue-cloner.error.no-bulk-change-permission"));
        }
    }

    /**
     * Maps the cancel result to a follow-up: DONT_WORRY drops the state; ALMOST_DONE and any other
     * result keep it and return to the status page; HAVE_CLONES drops it and builds a structure
     * from the issues cloned so far, opening it on the board when its id is positive.
     */
    private String cancelProcess(StructureCopyProcess process) throws ResultException {
        CancelResult result = process.cancel();
        if (result == CancelResult.DONT_WORRY) {
            myStatefulManager.removeState(myProcessId);
        } else if (result == CancelResult.ALMOST_DONE) {
            setStatusAsReturnUrl();
        } else if (result == CancelResult.HAVE_CLONES) {
            myStatefulManager.removeState(myProcessId);
            long partialCopyId = process.createPartialStructure();
            if (partialCopyId > 0) {
                setDefaultReturnUrl("/secure/StructureBoard.jspa?s=" + partialCopyId);
            }
        } else {
            setStatusAsReturnUrl();
        }
        return getRedirect();
    }

    private void setStatusAsReturnUrl() {
        // Each later request for this process reaches the action through this URL, which carries
        // only the process id.
        setDefaultReturnUrl("/secure/StructureCopy.jspa?processId=" + myProcessId);
    }

    @NotNull
    private StructureCopyProcess createProcess(boolean cloneIssues, boolean copySynchronizers,
            boolean keepSynchronizersOwner) throws ResultException {
        // Null when synchronizers are not copied or an administrator chose to keep the original
        // owners; otherwise the current user becomes the owner of the copied synchronizers.
        ApplicationUser synchronizersOwner = copySynchronizers && !keepSynchronizersOwner ? StructureAuth.getUser() : null;
        StructureCopyProcess process;
        try {
            process = new StructureCopyProcess(myStructureManager, myForestService, myRowManager, myViewManager, myJobManager,
                mySyncManager, cloneIssues, myIssueCloner, copySynchronizers, synchronizersOwner, myStructure, getLatestForest(),
                myFolderManager, myIssueService);
        } catch (StructureException e) {
            throw new ResultException(ERROR, e.getLocalizedMessage());
        }
        if (cloneIssues) {
            // Cloner parameters are read from the request only when issues are cloned.
            process.setClonerParams(createClonerParams());
        }
        return process;
    }

    private Forest getLatestForest() throws StructureException {
        // Builds a spec for the structure's current forest as seen by the current user, with the
        // skeleton and secured flags set; the process copies this forest.
        ForestSpec spec = ForestSpec.builder()
            .setStructureId(myStructure.getId())
            .setSkeleton(true)
            .setSecured(true)
            .setCurrentUserKey()
            .build();
        return myForestService.getForestSource(spec).getLatest().getForest();
    }

    private static IssueClonerParams createClonerParams() throws ResultException {
        Pair<Long, Boolean> pair = getLinkTypeIdAndDirection();
        return new IssueClonerParams(getLong("targetProject"), getString("summaryPrefix"),
            getString("summarySuffix"), getString("labels"), pair.first(), pair.second(), getBoolean("cloneComments"),
            getBoolean("cloneAttachments"), getBoolean("cloneLinks"), getBoolean("cloneSubTasks"),
            getBoolean("cloneWatchers"), getBoolean("sendMail"));
    }

    /**
     * Parses the "link" parameter as "<typeId>:<direction>" across the whole string:
     * "10200:inward" gives (10200, true) and "10200:outward" gives (10200, false). Values such as
     * "abc:inward", "10200" or an empty string give NO_LINK_BACK, as does a null result from lvn.
     */
    private static Pair<Long, Boolean> getLinkTypeIdAndDirection() {
        if (!getBoolean("linkBack")) {
            return NO_LINK_BACK;
        }
        String link = getString("link");
        if (link == null || link.isEmpty()) {
            return NO_LINK_BACK;
        }
        Matcher m = Pattern.compile("(\\d+):(outward|inward)").matcher(link);
        if (!m.matches()) {
            return NO_LINK_BACK;
        }
        Long typeId = StructureUtil.lvn(m.group(1));
        if (typeId == null) {
            return NO_LINK_BACK;
        }
        return Pair.of(typeId, "inward".equals(m.group(2)));
    }

    @Override
    protected PermissionLevel getRequiredStructurePermissionLevel() {
        return PermissionLevel.VIEW;
    }

    /**
     * Limits the target choices to the structure projects from the helper in which the current
     * user may create issues.
     */
    public Collection<Project> getAvailableTargetProjects() {
        return JiraFunc.accessibleBy(StructureAuth.getUser(), ProjectPermissions.CREATE_ISSUES).filter(
            getStructureProjects());
    }

    /**
     * The canPossibly methods check only whether at least one structure project grants the
     * permission, not the target project, so they guide the form but guarantee nothing.
     */
    public boolean canPossiblyLinkIssues() {
        return myIssueLinkManager.isLinkingEnabled() && possiblyHasPermission(ProjectPermissions.LINK_ISSUES);
    }

    public boolean canPossiblyComment() {
        return possiblyHasPermission(ProjectPermissions.ADD_COMMENTS);
    }

    public boolean canPossiblyAttach() {
        return myAttachmentManager.attachmentsEnabled() && possiblyHasPermission(ProjectPermissions.CREATE_ATTACHMENTS);
    }

    public boolean canPossiblyCreateSubtasks() {
        return mySubTaskManager.isSubTasksEnabled();
    }

    public boolean canPossiblyEditWatchers() {
        return myWatcherManager.isWatchingEnabled() && possiblyHasPermission(ProjectPermissions.MANAGE_WATCHERS);
    }

    /**
     * Global administrators pass at once; other users need project administration in at least one
     * structure project.
     */
    public boolean canPossiblyDisableMailNotifications() {
        return getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, StructureAuth.getUser()) ||
            possiblyHasPermission(ProjectPermissions.ADMINISTER_PROJECTS);
    }

    private boolean possiblyHasPermission(ProjectPermissionKey permission) {
        // A non-null result from find means some structure project grants the permission to the
        // current user.
        return JiraFunc.accessibleBy(StructureAuth.getUser(), permission)
            .find(getStructureProjects(), true) != null;
    }

    private List<Project> getStructureProjects() {
        if (myStructureProjects == null) {
            myStructureProjects = myHelper.getStructureProjectsForCurrentUser();
        }
        return myStructureProjects;
    }

    public Collection<IssueLinkType> getAvailableLinkTypes() {
        return myLinkTypeManager.getIssueLinkTypes();
    }

    /**
     * Compares by id with the cloner's system clone link type; a null argument or no system type
     * gives false.
     */
    public boolean isSystemCloneLinkType(IssueLinkType type) {
        if (type == null) {
            return false;
        }
        IssueLinkType systemType = myIssueCloner.getSystemCloneLinkType();
        if (systemType == null) {
            return false;
        }
        return Util.equals(systemType.getId(), type.getId());
    }

    public long getProcessId() {
        return myProcessId;
    }

    public void setProcessId(long processId) {
        myProcessId = processId;
    }

    public CopyStep getStep() {
        // INITIAL, SUCCESS and a fresh ProgressImpl are the defaults before any process state has
        // been loaded into this request.
        return myStep == null ? CopyStep.INITIAL :  myStep;
    }

    public CopyStatus getStatus() {
        return myStatus == null ? CopyStatus.SUCCESS : myStatus;
    }

    public Progress getProgress() {
        return myProgress == null ? new ProgressImpl() : myProgress;
    }

    public List<IssueClonerMessage> getMessages() {
        return myMessages;
    }

    public boolean hasClonerErrors() {
        // True as soon as one message has ERROR severity; an empty list gives false.
        for (IssueClonerMessage message : getMessages()) {
            if (isError(message)) {
                return true;
            }
        }
        return false;
    }

    public boolean isError(IssueClonerMessage message) {
        return message.getSeverity() == IssueClonerMessage.Severity.ERROR;
    }

    public String formatMessage(IssueClonerMessage message) {
        String key = "s.manage.copy.+" + (isError(message) ? "error" : "warning") + "+";
        // Chooses the text variant by what the message carries: issue and field use ".field" with
        // issue, field and text; an issue alone uses ".issue"; otherwise the base key gets only
        // the text, even when a field without an issue is set.
        if (message.getField() != null && message.getIssue() != null) {
            return getText(key + ".field", message.getIssue(), message.getField(), message.getText());
        } else if (message.getIssue() != null) {
            return getText(key + ".issue", message.getIssue(), message.getText());
        } else {
            return getText(key, message.getText());
        }
    }

    public List<SyncInstance> getActiveSynchronizers() {
        // Empty when the input form was not prepared or synchronization is not allowed.
        return myActiveSynchronizers == null ? Collections.emptyList() : myActiveSynchronizers;
    }

    public ForestService getForestService() {
        return myForestService;
    }
}
