/*
 * Drives a multi-request wizard that copies a structure, optionally cloning its issues, and
 * reports progress while the copy runs in the background. The first GET fills the form from the
 * source structure. A POST reads the submitted options, builds a StructureCopyProcess, stores it
 * in the StatefulManager and starts its next step. Later requests find that process again by
 * processId, read its step, status, progress and messages under the process lock, then show
 * status, cancel, advance or redirect to the new structure. ItemStats and the stats getters give
 * the form row, item and generator counts.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.process.ProgressGauge;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.clone.IssueCloner;
import com.almworks.jira.structure.clone.IssueClonerMessage;
import com.almworks.jira.structure.clone.IssueClonerParams;
import com.almworks.jira.structure.copy.CancelResult;
import com.almworks.jira.structure.copy.CopyStatus;
import com.almworks.jira.structure.copy.CopyStep;
import com.almworks.jira.structure.copy.GeneratorMode;
import com.almworks.jira.structure.copy.PermissionStatus;
import com.almworks.jira.structure.copy.StructureCopyProcess;
import com.almworks.jira.structure.forest.gfs.ExtenderDriver;
import com.almworks.jira.structure.forest.gfs.FilterDriver;
import com.almworks.jira.structure.forest.gfs.GenerationManager;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.GrouperDriver;
import com.almworks.jira.structure.forest.gfs.InserterDriver;
import com.almworks.jira.structure.forest.gfs.SorterDriver;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager;
import com.almworks.jira.structure.itemproperty.note.Notes;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.stateful.StatefulManager;
import com.almworks.jira.structure.structure.StructureManagerInternals;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.AttachmentAdapter;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.progress.ProgressImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

/**
 * This action:
 * 1. Initializes default values for form according to existing source structure parameters
 * 2. Both stores form parameters and performs preliminary validation
 * 3. Launches actual copy
 * 4. Monitors status of copy
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureCopy extends ManageSelectedStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureCopy.class);

  // How long, in milliseconds, a POST waits for the background step to signal its latch before
  // redirecting to the status page anyway.
  private static final long BACKGROUND_MAX_WAIT = 3000L;

 // Sent to the cloner when no usable link-back type was chosen: type id 0, direction flag false.
 private static final Pair<Long, Boolean> NO_LINK_BACK = Pair.of(0L, false);

  // services
  private final IssueLinkManager myIssueLinkManager;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final AttachmentAdapter myAttachmentAdapter;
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
  private final StructurePropertyService myPropertyService;
  private final StructureItemPropertyManager myItemPropertyManager;
  private final GenerationManager myGenerationManager;
  private final ManualAdjustmentService myManualAdjustmentService;
  private final ExtensionService myExtensionService;

  // id of the copy process being tracked
  private long myProcessId;

  // status. Always read from process instance
  private CopyStep myStep;
  private CopyStatus myStatus;
  private ProgressGauge myProgress;
  // Starts empty so that hasClonerErrors and the message list work on first entry, before any
  // process exists.
  private List<IssueClonerMessage> myMessages = Lists.newArrayList();

  // form data
  private List<Project> myStructureProjects;
  // Filled only on first entry and only when synchronization is allowed; getActiveSynchronizers
  // gives an empty list otherwise.
  private List<SyncInstance> myActiveSynchronizers;

  // copy stats
  private ItemStats mySkeletonStats;
  private ItemStats myGeneratedStats;
  // Recomputed at the start of every action call from the unsecured structure spec.
  private boolean myGenerationStopped;

  public StructureCopy(
    StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager, IssueLinkManager issueLinkManager, IssueLinkTypeManager linkTypeManager,
    AttachmentAdapter attachmentAdapter, SubTaskManager subTaskManager, WatcherManager watcherManager,
    IssueCloner issueCloner, StructureJobManager jobManager, StatefulManager statefulManager,
    StructureViewManager viewManager, StructureSyncManager syncManager, RowManager rowManager,
    FolderManager folderManager, IssueService issueService, StructureRecentsManager recentsManager,
    ForestService forestService, StructurePropertyService propertyService, StructureItemPropertyManager itemPropertyManager,
    GenerationManager generationManager, ManualAdjustmentService manualAdjustmentService,
    ExtensionService extensionService)
  {
    super(helper, projectRoleManager, projectManager, structureManager, recentsManager);
    myIssueLinkManager = issueLinkManager;
    myLinkTypeManager = linkTypeManager;
    myAttachmentAdapter = attachmentAdapter;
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
    myPropertyService = propertyService;
    myItemPropertyManager = itemPropertyManager;
    myGenerationManager = generationManager;
    myManualAdjustmentService = manualAdjustmentService;
    myExtensionService = extensionService;
  }

  protected String action() throws ResultException {
    setManageStructureAsReturnUrl();
    requireStructureAccessible();
    // Checked with an unsecured spec, so the flag does not depend on what the current user can
    // see.
    myGenerationStopped = myGenerationManager.isBlocked(ForestSpec.unsecuredStructure(myStructureId));

    // First visit: no tracked process, a source structure is given, and no form was submitted.
    // Only the create-structure check runs before the form is shown.
    if (myProcessId <= 0 && myStructureId > 0 && !isExecuted()) {
      // entering page for the first time
      checkCreateStructurePermission();
      initAction();
      if (isSynchronizationAllowed())
        myActiveSynchronizers = mySyncManager.getInstalledSynchronizersForStructure(myStructureId);
      return INPUT;
    }

    StructureCopyProcess process = null;
    long sourceId = 0;

    // A process id was given, so take the status from the stored process.
    if (myProcessId > 0) {
      try {
        process = myStatefulManager.getState(myProcessId, StructureCopyProcess.class);
      } catch (StatefulManager.StateException e) {
        // The state is gone, for example after a success, a failure or a cancel removed it. A
        // progress poll still gets the progress view; other requests are redirected.
        return getBoolean("progress") ? "progress" : getRedirect();
      }
      long copyId;
      boolean synchronizersError;
      int cloneErrors;
      // The background job changes the process while this runs. Copying all fields under its lock
      // keeps the step, status and counters consistent with one another. Everything after this
      // reads only these copies.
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

      if (getBoolean("progress"))
        return "progress";

      if (getBoolean("cancel")) {
        return cancelProcess(process);
      }

      // Only the final step with SUCCESS ends the wizard. The state is dropped and the user goes
      // to the copy's edit page with flags for copy or clone mode, synchronizer errors and the
      // clone error count.
      if (myStep == CopyStep.COPY_STRUCTURE && myStatus == CopyStatus.SUCCESS) {
        myStatefulManager.removeState(myProcessId);
        // Without a copy id, the manage-structure URL set at the top of action stays as the
        // redirect target.
        if (copyId > 0) {
          String url = "/secure/EditStructure.jspa?id=" + copyId;
          url += process.isCloneIssues() ? "&justCloned=true" : "&justCopied=true";
          url += "&syncCopyError=" + synchronizersError;
          url += "&issueCloneErrors=" + cloneErrors;
          setDefaultReturnUrl(url);
        }
        return getRedirect();
      }
      // The state is dropped, but this request can still show the failure from the copied fields.
      // A later request then hits the missing-state branch.
      if (myStatus == CopyStatus.FAILED) {
        myStatefulManager.removeState(myProcessId);
      }
    }

    if (isExecuted()) {
      // Everything below changes state, so the XSRF check runs before any process is created or
      // advanced.
      requireXsrfChecked();
      boolean proceed;

      if (process == null) {
        // A POST can arrive without the first-visit branch having run, so the create permission is
        // checked again here.
        checkCreateStructurePermission(); // preceding checks in Initial step

        // accessing webwork parameters (processed above) when process hasn't started yet
        boolean copyPermissions = getPermissionStatus().willCopy();
        GeneratorMode generatorMode = getGeneratorMode();
        boolean cloneIssues = getBoolean("cloneIssues");
        // Cloning issues needs the global bulk-change permission. Copying synchronizers needs
        // synchronization to be allowed.
        if (cloneIssues)
          checkBulkChangePermission();
        boolean copySynchronizers = getBoolean("copySynchronizers");
        if (copySynchronizers)
          requireSynchronizationAllowed();
        // Only an administrator may keep the original synchronizer owner. For anyone else the
        // submitted flag is ignored.
        boolean keepSynchronizersOwner = isAdmin() && getBoolean("keepSynchronizersOwner");
        // Manual adjustments are copied only when generators are copied as they are.
        boolean copyManualAdjustments = generatorMode == GeneratorMode.COPY;
        boolean copyQuickTransforms = getBoolean("copyQuickTransforms");
        boolean copyNotes = getBoolean("copyNotes");
        initAction();
        process = createProcess(copyPermissions, generatorMode, cloneIssues, copySynchronizers, keepSynchronizersOwner,
          copyManualAdjustments, copyQuickTransforms, copyNotes);
        // From here on, later requests reach this process through the returned id, which
        // setStatusAsReturnUrl puts into the status URL.
        myProcessId = myStatefulManager.putState(process);
        proceed = true;
      } else if (myStatus == CopyStatus.SUCCESS) {
        // proceed only if the submitted step matches the current step of the process
        proceed = myStep.getId() == getInt("stepId");
      } else {
        proceed = false;
      }

      if (proceed) {
        CountDownLatch latch;
        try {
          // If the step cannot start, the stored state is removed so the user is not left on a
          // dead process.
          latch = process.proceed();
        } catch (StructureJobException e) {
          myStatefulManager.removeState(myProcessId);
          throw new ResultException("error", e.getLocalizedMessage());
        }
        try {
          // Waits at most BACKGROUND_MAX_WAIT; the await result is ignored. A short step is
          // usually finished before the redirect, and a long one is then followed on the status
          // page.
          latch.await(BACKGROUND_MAX_WAIT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          // Restores the interrupt flag that await cleared, then redirects as usual.
          Thread.currentThread().interrupt();
        }
      }
      setStatusAsReturnUrl();
      return getRedirect();
    }
    // A GET for a running or failed process shows the status page for the source structure
    // recorded in the process.
    if (process != null) {
      setId(sourceId);
      initAction();
      return "status";
    } else {
      return getRedirect();
    }
  }

  private void checkCreateStructurePermission() throws ResultException {
    if (!isAllowedToCreateNewStructures())
      throw new ResultException("error", getText("s.manage.create.noaccess"));
  }

  // Four outcomes. No rules gives (false, false). Rules without ADMIN on the source give (false,
  // true). Rules that pass validation give (true, false). Rules that fail validation give (false,
  // true). Whether permissions are copied is read through willCopy().
  public PermissionStatus getPermissionStatus() throws ResultException {
    // Can be called from the page before the action has loaded the structure, so it loads it on
    // demand.
    if (myStructure == null)
      loadStructure();
    List<PermissionRule> permissions = myStructure.getPermissions();
    if (permissions.isEmpty())
      return new PermissionStatus(false, false);
    if (!myStructure.getEffectivePermission().includes(PermissionLevel.ADMIN))
      return new PermissionStatus(false, true);
    try {
      ((StructureManagerInternals) myStructureManager).validatePermissions(null, permissions);
      return new PermissionStatus(true, false);
    } catch (StructureException e) {
      return new PermissionStatus(false, true);
    }
  }

  // Maps the submitted key to a mode. A missing or blank key gives COPY. Example: "replaceAll"
  // gives REPLACE_ALL; "foo" ends the request with an error result.
  private GeneratorMode getGeneratorMode() throws ResultException {
    String modeKey = getString("generatorMode");
    if (StringUtils.isBlank(modeKey))
      return GeneratorMode.COPY; // default value
    switch (modeKey) {
    case "copy":                     return GeneratorMode.COPY;
    case "replaceInserters":         return GeneratorMode.REPLACE_INSERTERS;
    case "replaceInsertersExtenders":return GeneratorMode.REPLACE_INSERTERS_EXTENDERS;
    case "replaceAll":               return GeneratorMode.REPLACE_ALL;
    case "skip":                     return GeneratorMode.SKIP;
    default:
      throw new ResultException("error", "Incorrect generatorMode value \"" + modeKey + "\"");
    }
  }

  private void checkBulkChangePermission() throws ResultException {
    if (!getGlobalPermissionManager().hasPermission(GlobalPermissionKey.BULK_CHANGE, StructureAuth.getUser()))
      throw new ResultException("error", getText("s.issue-cloner.error.no-bulk-change-permission"));
  }

  // DONT_WORRY and HAVE_CLONES drop the state. HAVE_CLONES also builds a partial structure from
  // what was cloned and, if one was made, redirects to its board. ALMOST_DONE and any other result
  // keep the state and go back to the status page.
  private String cancelProcess(StructureCopyProcess process) throws ResultException {
    CancelResult result = process.cancel();
    if (result == CancelResult.DONT_WORRY) {
      myStatefulManager.removeState(myProcessId); // allow to return to the initial page
    } else if (result == CancelResult.ALMOST_DONE) { // must say "cancelled"
      setStatusAsReturnUrl();
    } else if (result == CancelResult.HAVE_CLONES) { // allow to create "partial" structure
      myStatefulManager.removeState(myProcessId);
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

  @NotNull
  private StructureCopyProcess createProcess(boolean copyPermissions, GeneratorMode generatorMode, boolean cloneIssues,
    boolean copySynchronizers, boolean keepSynchronizersOwner, boolean copyManualAdjustments,
    boolean copyQuickTransforms, boolean copyNotes) throws ResultException
  {
    // The current user becomes the synchronizer owner only when synchronizers are copied and the
    // original owner is not kept; otherwise null is passed.
    ApplicationUser synchronizersOwner = copySynchronizers && !keepSynchronizersOwner ? StructureAuth.getUser() : null;
    StructureCopyProcess process;
    try {
      // The source forest is read here, so a stopped structure or a rejected mode fails before any
      // process is stored.
      process = new StructureCopyProcess(myStructureManager, myForestService, myRowManager, myViewManager, myJobManager,
        mySyncManager, myIssueCloner, myStructure, getSourceForest(generatorMode), myFolderManager, myIssueService,
        myHelper.getAuthenticationContext(), myPropertyService, myItemPropertyManager, myManualAdjustmentService,
        myExtensionService, copyPermissions, cloneIssues, copySynchronizers, synchronizersOwner, copyManualAdjustments,
        copyQuickTransforms, copyNotes);
    } catch (StructureException e) {
      throw new ResultException("error", e.getLocalizedMessage());
    }
    // Cloner options are read from the request only when issues are cloned. Generators are cloned
    // only in COPY mode.
    if (cloneIssues)
      process.setClonerParams(createClonerParams(generatorMode == GeneratorMode.COPY));
    return process;
  }

  // Reads the latest version of the source forest for the chosen mode. A stopped structure is
  // refused with AUTOMATION_FAILED. The mode's row filter is then applied through filterHardest.
  private Forest getSourceForest(GeneratorMode generatorMode) throws StructureException {
    ForestSpec forestSpec = getForestSpec(generatorMode);
    VersionedForestUpdate vfu = getUpdate(forestSpec);
    if (vfu.getHealth().isStopped()) {
      throw StructureErrors.AUTOMATION_FAILED.withLocalizedMessage("s.manage.copy.error.stopped", myStructureId);
    }
    return vfu.getLatest().getForest().filterHardest(getForestFilter(generatorMode));
  }

  private VersionedForestUpdate getUpdate(ForestSpec forestSpec) throws StructureException {
    ForestSource forestSource = myForestService.getForestSource(forestSpec);
    // Requests the update from DataVersion.ZERO, then takes its latest forest.
    return forestSource.getUpdate(DataVersion.ZERO);
  }

  private ForestSpec getForestSpec(GeneratorMode mode) throws StructureException {
    // Always secured for the current user, so the copy contains only rows that user can see.
    ForestSpec.Builder builder = ForestSpec.builder().setStructureId(myStructureId).setSecured(true).setCurrentUserKey();
    switch (mode) {
    case COPY:
    case SKIP:
      // COPY and SKIP read the skeleton. REPLACE_ALL falls through the switch without setting
      // skeleton.
      builder.setSkeleton(true);
      break;
    case REPLACE_INSERTERS:
      throw StructureErrors.INVALID_PARAMETER.withMessage("not implemented yet");
    case REPLACE_INSERTERS_EXTENDERS:
      throw StructureErrors.INVALID_PARAMETER.withMessage("not implemented yet");
    }
    return builder.build();
  }

  private La<Long, ?> getForestFilter(GeneratorMode mode) throws StructureException {
    switch (mode) {
    case COPY:
      // COPY passes null to filterHardest, so no row filter is given.
      return null;
    case SKIP:
    case REPLACE_ALL:
      // SKIP and REPLACE_ALL keep only rows whose item is not a generator.
      return La.adapt(rowId -> !CoreIdentities.isGenerator(myRowManager.getRow(rowId).getItemId()));
    case REPLACE_INSERTERS:
      throw StructureErrors.INVALID_PARAMETER.withMessage("not implemented yet");
    case REPLACE_INSERTERS_EXTENDERS:
      throw StructureErrors.INVALID_PARAMETER.withMessage("not implemented yet");
    default:
      throw new AssertionError();
    }
  }

  // Collects the clone options from request parameters. The link-back type and direction come from
  // getLinkTypeIdAndDirection.
  private static IssueClonerParams createClonerParams(boolean copyGenerators) throws ResultException {
    Pair<Long, Boolean> pair = getLinkTypeIdAndDirection();
    return new IssueClonerParams(getLong("targetProject"), getString("summaryPrefix"), getString("summarySuffix"),
      getString("labels"), pair.first(), pair.second(), getBoolean("cloneComments"), getBoolean("cloneAttachments"),
      getBoolean("cloneLinks"), getBoolean("cloneSubTasks"), getBoolean("cloneWatchers"), getBoolean("sendMail"),
      copyGenerators);
  }

  /**
   * Link type value sample: "10100:outward","10000:inward"
   */
  private static Pair<Long, Boolean> getLinkTypeIdAndDirection() {
    // Link-back needs both the linkBack checkbox and a well-formed link value. Any miss gives
    // NO_LINK_BACK, not an error.
    if (!getBoolean("linkBack"))
      return NO_LINK_BACK;
    String link = getString("link");
    if (link == null || link.isEmpty())
      return NO_LINK_BACK;
    // matches() needs the whole value to fit. Example: "10000:inward" gives (10000, true),
    // "10100:outward" gives (10100, false), and "10100:both" gives NO_LINK_BACK.
    Matcher m = Pattern.compile("(\\d+):(outward|inward)").matcher(link);
    if (!m.matches())
      return NO_LINK_BACK;
    // Guards the case where the digits cannot be turned into a Long, for example when lvn gives
    // null.
    Long typeId = StructureUtil.lvn(m.group(1));
    if (typeId == null)
      return NO_LINK_BACK;
    return Pair.of(typeId, "inward".equals(m.group(2)));
  }

  // Only VIEW on the source is needed. Creating the copy is gated separately by
  // checkCreateStructurePermission.
  @Override
  protected PermissionLevel getRequiredStructurePermissionLevel() {
    // user only needs VIEW access
    return PermissionLevel.VIEW;
  }

  // Target projects are the structure's projects for the current user in which that user can
  // create issues.
  public Collection<Project> getAvailableTargetProjects() {
    return JiraFunc.accessibleBy(StructureAuth.getUser(), ProjectPermissions.CREATE_ISSUES).filter(getStructureProjects());
  }

  public boolean canPossiblyLinkIssues() {
    // Checkbox helpers: each option is offered when the feature is enabled and the user has the
    // permission in at least one of the structure's projects.
    return myIssueLinkManager.isLinkingEnabled() && possiblyHasPermission(ProjectPermissions.LINK_ISSUES);
  }

  public boolean canPossiblyComment() {
    return possiblyHasPermission(ProjectPermissions.ADD_COMMENTS);
  }

  public boolean canPossiblyAttach() {
    return myAttachmentAdapter.attachmentsEnabled() && possiblyHasPermission(ProjectPermissions.CREATE_ATTACHMENTS);
  }
  
  public boolean canPossiblyCreateSubtasks() {
    return mySubTaskManager.isSubTasksEnabled();
  }

  public boolean canPossiblyEditWatchers() {
    return myWatcherManager.isWatchingEnabled() && possiblyHasPermission(ProjectPermissions.MANAGE_WATCHERS);
  }
  
  public boolean canPossiblyDisableMailNotifications() {
    // Mail can be turned off by a global administrator, or by anyone who administers at least one
    // of the structure's projects.
    return getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, StructureAuth.getUser())
      || possiblyHasPermission(ProjectPermissions.ADMINISTER_PROJECTS);
  }

  private boolean possiblyHasPermission(ProjectPermissionKey permission) {
    // True when any of the structure's projects grants the permission to the current user.
    return JiraFunc.accessibleBy(StructureAuth.getUser(), permission).find(getStructureProjects(), true) != null;
  }

  private List<Project> getStructureProjects() {
    // Loaded once per action instance and reused by every permission helper.
    if (myStructureProjects == null)
      myStructureProjects = myHelper.getStructureProjectsForCurrentUser();
    return myStructureProjects;
  }

  public Collection<IssueLinkType> getAvailableLinkTypes() {
    return myLinkTypeManager.getIssueLinkTypes();
  }

  // False when either link type is missing. Otherwise the two types are compared by id, so
  // different instances of the same type match.
  public boolean isSystemCloneLinkType(IssueLinkType type) {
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

  public CopyStep getStep() {
    return myStep == null ? CopyStep.INITIAL : myStep;
  }

  public CopyStatus getStatus() {
    return myStatus == null ? CopyStatus.SUCCESS : myStatus;
  }

  public ProgressGauge getProgress() {
    // A placeholder gauge before any process is read, so the page can always show progress.
    return myProgress == null ? new ProgressImpl() : myProgress;
  }

  public String getActivity() {
    I18nText activity = getProgress().getActivity();
    // Renders the activity text using the current user's i18n. No activity gives an empty string.
    return activity == null ? "" : getText(activity.getI18nKey(), activity.getArguments());
  }

  public int getPercentComplete() {
    // Negative values from the gauge are shown as 0.
    return Math.max(0, getProgress().getPercentComplete());
  }

  public List<IssueClonerMessage> getMessages() {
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
    // The key includes the plus signs as written, with a suffix chosen by which fields are set.
    // Example: an error with issue and field uses "s.manage.copy.+error+.field". A warning with
    // only an issue uses "s.manage.copy.+warning+.issue". A message with a field but no issue uses
    // the bare key.
    String key = "s.manage.copy.+" + (isError(message) ? "error" : "warning") + "+";
    if (message.getField() != null && message.getIssue() != null)
      return getText(key + ".field", message.getIssue(), message.getField(), message.getText());
    else if (message.getIssue() != null)
      return getText(key + ".issue", message.getIssue(), message.getText());
    else
      return getText(key, (Object) message.getText());
  }

  public List<SyncInstance> getActiveSynchronizers() {
    return myActiveSynchronizers == null ? Collections.emptyList() : myActiveSynchronizers;
  }

  public ForestService getForestService() {
    return myForestService;
  }

  public ItemStats getSkeletonStats() {
    if (mySkeletonStats == null)
      mySkeletonStats = getItemStats(true);
    return mySkeletonStats;
  }

  public ItemStats getGeneratedStats() {
    if (myGeneratedStats == null) {
      // The generated forest is counted only when the request asks for visible stats. Otherwise
      // the unknown marker is cached.
      if (getBoolean("visibleStats"))
        myGeneratedStats = getItemStats(false);
      else
        myGeneratedStats = ItemStats.unknown();
    }
    return myGeneratedStats;
  }

  public boolean isGenerationStopped() {
    return myGenerationStopped;
  }

  public boolean hasQuickTransforms() {
    // Any stored value under "quick-transforms", even an empty one, counts as having quick
    // transforms.
    return myPropertyService.getString(myStructureId, "quick-transforms", null) != null;
  }

  public boolean hasNotesData() {
    // True when any item property of the structure has a note property name.
    return myItemPropertyManager.getAllProperties(myStructureId).keySet().stream().anyMatch(key -> Notes.isNoteProperty(key.getPropertyName()));
  }

  // Counts rows and distinct items of either the secured skeleton or the full generated forest,
  // which is read without the secure call. A missing structure or a read error gives all zeros; a
  // stopped forest gives the unknown marker.
  private ItemStats getItemStats(boolean skeleton) {
    if (myStructure == null)
      return new ItemStats();
    ForestSpec spec = skeleton ? ForestSpec.skeleton(myStructureId).secure(StructureAuth.getUserKey()) : ForestSpec.structure(myStructureId);
    Forest forest;
    try {
      VersionedForestUpdate vfu = getUpdate(spec);
      if (vfu.getHealth().isStopped())
        return ItemStats.unknown();
      forest = vfu.getLatest().getForest();
    } catch (StructureException e) {
      logger.warn("error calculating forest size for structure " + myStructure, e);
      return new ItemStats();
    }

    ItemIdentitySet itemsSeen = new ItemIdentitySet();
    ItemStats stats = new ItemStats();
    stats.rows = forest.size();
    for (LongIterator it : forest.getRows()) {
      StructureRow row = myRowManager.getRow(it.value());
      // Only the first row of each item is classified. Repeated rows still count toward rows, but
      // not toward items or the type counts.
      if (itemsSeen.add(row.getItemId())) { // first occurrence for a particular item
        stats.items++;
        if (CoreIdentities.isIssue(row.getItemId()))
          stats.issues++;
        else if (CoreIdentities.isGenerator(row.getItemId())) {
          // In the skeleton, generators are counted and split by driver type. A driver of another
          // type raises only the generators total.
          if (skeleton) {
            stats.generators++;
            GeneratorDriver driver = row.getItem(GeneratorDriver.class);
            if (driver instanceof InserterDriver)
              stats.inserters++;
            else if (driver instanceof ExtenderDriver)
              stats.extenders++;
            else if (driver instanceof GrouperDriver)
              stats.groupers++;
            else if (driver instanceof SorterDriver)
              stats.sorters++;
            else if (driver instanceof FilterDriver)
              stats.filters++;
          } else {
            // In the generated forest, generator rows are removed from both counts. Only the first
            // occurrence is subtracted from rows.
            stats.items--;
            stats.rows--;
          }
        } else if (CoreIdentities.isEffector(row.getItemId()))
          stats.effectors++;
        else if(CoreIdentities.isLoopMarker(row.getItemId())) {
          // Loop markers are removed from items but still count as rows. Example: a generated
          // forest with 3 issues, 1 generator and 1 loop marker gives rows 4, items 3 and issues
          // 3.
          stats.items--;
        }
      }
    }
    return stats;
  }

  public String getGeneratorTypeList(ItemStats s) {
    if (s == null)
      return "";
    // Only the five type counts are checked. Generators of other driver types alone still give an
    // empty string.
    if (IntStream.of(s.inserters, s.extenders, s.groupers, s.sorters, s.filters).noneMatch(n -> n > 0)) {
      return "";
    }
    List<String> types = new ArrayList<>();
    if (s.inserters > 0)
      types.add(getText("s.manage.copy.stats.inserters", s.inserters));
    if (s.extenders > 0)
      types.add(getText("s.manage.copy.stats.extenders", s.extenders));
    if (s.groupers > 0)
      types.add(getText("s.manage.copy.stats.groupers", s.groupers));
    if (s.sorters > 0)
      types.add(getText("s.manage.copy.stats.sorters", s.sorters));
    if (s.filters > 0)
      types.add(getText("s.manage.copy.stats.filters", s.filters));
    // Each non-zero type becomes a localized count. The counts are joined with the localized
    // separator and placed in the list template.
    return getText("s.manage.copy.stats.generators.list", types.stream().collect(Collectors.joining(getText("s.manage.copy.stats.generators.sep"))));
  }

  // Plain counters filled by getItemStats and read by the page through the getters. rows of -1
  // marks counts that could not be computed.
  public static class ItemStats {
    int rows;
    int items;
    int issues;
    int generators;
    int inserters;
    int extenders;
    int groupers;
    int sorters;
    int filters;
    int effectors;

    public static ItemStats unknown() {
      ItemStats stats = new ItemStats();
      // Zero minus one gives rows -1, which marks the stats as unknown. All other counts stay 0.
      stats.rows--;
      return stats;
    }

    public int getRows() {
      return rows;
    }

    public int getItems() {
      return items;
    }

    public int getIssues() {
      return issues;
    }

    public int getGenerators() {
      return generators;
    }

    public int getInserters() {
      return inserters;
    }

    public int getExtenders() {
      return extenders;
    }

    public int getGroupers() {
      return groupers;
    }

    public int getSorters() {
      return sorters;
    }

    public int getFilters() {
      return filters;
    }

    public int getEffectors() {
      return effectors;
    }
  }
}
