/*
 * Runs the admin page that migrates structures from a backup file, as a multi-step web action that
 * exits at a different point on each request. A first submit with a file name checks the file,
 * sorts the previews into those whose projects all resolve and those that don't, and returns the
 * "options" view. A second submit with optionsPassed reads the chosen structures from the form
 * parameters and starts a MigrationJob in the background. That job stores a MigrationResult in the
 * StatefulManager and adds a button to the process page that links back here with stateId. The
 * result page reads the stored outcome through showMigrationResult and the error getters.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.integers.LongSortedSet;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.backup.ErrorsContainer;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemIdentitySet;
import com.almworks.jira.structure.api2g.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api2g.process.ProcessHandle;
import com.almworks.jira.structure.api2g.process.ProcessHandleManager;
import com.almworks.jira.structure.api2g.process.ProcessStatus;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.services.StatefulManager;
import com.almworks.jira.structure.services.backup.ErrorsContainerImpl;
import com.almworks.jira.structure.services.backup.MigrateOperation;
import com.almworks.jira.structure.services.backup.MigratePreview;
import com.almworks.jira.structure.services.backup.MigratePreviewOperation;
import com.almworks.jira.structure.services.backup.StructureBackupManagerImpl;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;

public class StructureMigrate extends StructureAdminActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureMigrate.class);

  /**
   * Prefix of the per-structure checkbox parameters; the rest of the name is the structure id from
   * the backup, so "migrate-st-42" selects structure 42.
   */
  private static final String MIGRATE_PREFIX = "migrate-st-";

  private final StructureBackupManagerImpl myBackupManager;
  private final JiraHome myJiraHome;
  private final StructureManager myStructureManager;
  private final ProcessHandleManager myProcessHandleManager;
  private final StructureJobManager myStructureJobManager;
  private final StatefulManager myStatefulManager;
  /**
   * Non-null only when the request carries stateId, which switches action() to displaying a stored
   * migration result.
   */
  private Long myStateId;
  private String myRestoreFilename;
  /**
   * False on the first submit, which builds previews; true on the second submit, which runs the
   * migration.
   */
  private boolean myOptionsPassed;
  /**
   * Filled only by showMigrationResult; the invalid-item and problem getters below read it, so
   * they serve only the result page.
   */
  private ErrorsContainer myErrorsContainer;
  /**
   * Previews whose project keys all resolved; myUnresolvedPreviews holds the rest, and each
   * non-zero-id preview lands in exactly one of the two lists.
   */
  private final List<MigratePreview> myPreviews = new ArrayList<MigratePreview>();
  private final List<MigratePreview> myUnresolvedPreviews = new ArrayList<MigratePreview>();
  private boolean myMigrateSynchronizers;
  private boolean myMigrateHistories;
  private boolean myMigratePermissions;
  private boolean myMigrateFavorites;
  private boolean myMigrateViews;
  private boolean myMigrateViewAssociations;
  private boolean myMigratePerspectives;
  /**
   * Cache of project key to project name filled by setPreviews, so each known key is looked up in
   * the ProjectManager only once.
   */
  private HashMap<String, String> myProjectKeysToNames = new HashMap<String, String>();
  private ProjectManager myProjectManager;
  private boolean mySynchronizerOwnersResolved;
  private Map<Long, String> myStructureNames;
  private Map<Long, Long> myChangedPerspectiveIds;

  public StructureMigrate(StructureBackupManager backupManager, StructureLicenseManager licenseManager,
    StructurePluginHelper helper, JiraHome jiraHome, StructureManager structureManager,
    ProcessHandleManager processHandleManager, StructureJobManager structureJobManager,
    ProjectManager projectManager, StatefulManager statefulManager)
  {
    super(licenseManager, helper);
    myProjectManager = projectManager;
    // Held as the implementation type because the preview and migrate operation factories are
    // called on that type below; any other implementation fails this cast with ClassCastException.
    myBackupManager = (StructureBackupManagerImpl) backupManager;
    myStructureManager = structureManager;
    myJiraHome = jiraHome;
    myProcessHandleManager = processHandleManager;
    myStructureJobManager = structureJobManager;
    myStatefulManager = statefulManager;
  }

  public Collection<MigratePreview> getPreviews() {
    return myPreviews;
  }

  public Collection<MigratePreview> getUnresolvedPreviews() {
    return myUnresolvedPreviews;
  }

  public String getProjectName(String projectKey) {
    return StructureUtil.nn(myProjectKeysToNames.get(projectKey));
  }

  /**
   * Steps run in a set order: the admin check, then the stored-result display, then the input form
   * for an unexecuted request. The license and XSRF checks come only before a file is read or a
   * migration is started.
   */
  protected String action() throws ResultException {
    checkSystemAdmin();
    if(myStateId != null) {
      // Showing a stored result needs only the admin check; it reads state that a finished
      // MigrationJob saved under this id.
      return showMigrationResult();
    }

    if(!isExecuted()) {
      return INPUT;
    }

    checkLicensed();
    requireXsrfChecked();

    if(StringUtils.isEmpty(myRestoreFilename)) {
      addError("restoreFilename", getText("str.admin.restore.nofilename"));
      return ERROR;
    }

    // Relative names resolve against the JIRA import directory, so "backup.zip" becomes a file
    // inside that directory; absolute paths are used as given.
    File file = new File(myRestoreFilename);
    if(!file.isAbsolute()) {
      file = new File(myJiraHome.getImportDirectory(), myRestoreFilename);
    }
    if(!file.exists()) {
      addError("restoreFilename", getText("str.admin.restore.error-nofile", htmlEncode(file.getAbsolutePath())));
      return ERROR;
    }
    if(!file.isFile() || !file.canRead()) {
      addError("restoreFilename", getText("str.admin.restore.noaccess", htmlEncode(file.getAbsolutePath())));
      return ERROR;
    }

    // The file is checked by the preview operation on both submits, before either previews are
    // built or the migration is set up.
    MigratePreviewOperation previewOperation = myBackupManager.getMigratePreviewOperation().setFile(file);
    try {
      previewOperation.checkBackupFile();
    } catch(Exception e) {
      logger.warn("structure migration: problem reading a backup file", e);
      addError("restoreFilename", getText("str.admin.restore.badfile", e.getMessage()));
      return ERROR;
    }

    // The first submit stops here and returns the "options" view, passing the current user's
    // collator to the preview operation. The options form must post back with optionsPassed set
    // for the migration branch to run.
    if(!myOptionsPassed) {
      try {
        Collator currentUserCollator = myHelper.getCollator(myHelper.getUser());
        setPreviews(previewOperation.getPreviews(currentUserCollator));
        mySynchronizerOwnersResolved = previewOperation.isSynchronizerOwnersResolved();
      } catch(IOException e) {
        logger.error("structure migration: a problem occurred while building the preview of a backup file " +
            file, e);
        addError("restoreFilename", getText("str.admin.restore.exception", htmlEncode(e.toString())));
        return ERROR;
      }
      return "options";
    }

    // Maps each selected backup structure id to its target id; an empty selection is reported as
    // an error, and no job is started.
    HashMap<Long, Long> selectedStructures = getSelectedStructures();
    if(selectedStructures.isEmpty()) {
      final String errorMsg = "no structures to restore";
      logger.error("structure migration: " + errorMsg);
      addError("restoreFilename", getText("str.admin.restore.exception", errorMsg));
      return ERROR;
    }

    MigrateOperation migrateOperation;
    try {
      migrateOperation = myBackupManager.getMigrateOperation().setParams(file, myMigratePermissions,
          myMigrateSynchronizers, myMigrateHistories, myMigrateFavorites, myMigrateViews, myMigrateViewAssociations,
          myMigratePerspectives, selectedStructures, getUserKey());
      // The migrate operation checks the file again on its own instance, so a file that changed
      // since the preview fails here rather than inside the job.
      migrateOperation.checkBackupFile();
    } catch(Exception e) {
      logger.error("structure migration: a problem occured", e);
      addError("restoreFilename", getText("str.admin.restore.exception", htmlEncode(e.toString())));
      return ERROR;
    }
    try {
      return runMigration(migrateOperation);
    } catch(Exception|LinkageError e) {
      throw throwGeneralRestoreProblem(e);
    }
  }

  /**
   * Loads the MigrationResult saved by the job and defaults a null errors container and null
   * names, because a failed job stores neither and the result getters read both. A recorded
   * exception is rethrown as an error result. A StateException, such as for an unknown id, becomes
   * a no-state message.
   */
  private String showMigrationResult() throws ResultException {
    try {
      MigrationResult result = myStatefulManager.getState(myStateId, MigrationResult.class);
      myRestoreFilename = result.getFilename();
      myErrorsContainer = result.getErrorsContainer();
      myStructureNames = result.getStructureNames();
      myChangedPerspectiveIds = result.getChangedPerspectiveIds();
      if(myErrorsContainer == null) myErrorsContainer = new ErrorsContainerImpl();
      if(myStructureNames == null) myStructureNames = Collections.emptyMap();

      Throwable exception = result.getException();

      if(result.isSucceeded()) {
        return "success";
      } else if(exception != null) {
        throw throwGeneralRestoreProblem(exception);
      } else {
        return ERROR;
      }
    } catch(StatefulManager.StateException e) {
      addError("restoreFilename", getText("str.admin.restore.error.noState"));
      StructureUtil.warnExceptionIfDebug(logger, "cannot show restore process state", e);
      return ERROR;
    }
  }

  /**
   * Always throws; the ResultException return type lets callers write "throw
   * throwGeneralRestoreProblem(e)", so the compiler sees that branch end.
   */
  private ResultException throwGeneralRestoreProblem(Throwable e) throws ResultException {
    logger.error("structure migration operation problem", e);
    addError("restoreFilename", getText("str.admin.restore.exception", htmlEncode(e.toString())));
    throw new ResultException(ERROR);
  }

  /**
   * The migration runs asynchronously as a job under "system" and owned by the current user, and
   * the browser is redirected to the process page. The outcome comes back later through the button
   * that setResult adds.
   */
  private String runMigration(MigrateOperation migrate) throws StructureJobException, ResultException {
    String processName = getText("str.admin.migrate.process.name");
    ProcessDisplayParameters dispParams =
        new ProcessDisplayParameters.Builder().withProcessName(processName).build();
    ProcessHandle processHandle = myProcessHandleManager.createNew(StructureAuth.getUser(), dispParams);
    final MigrationJob job = new MigrationJob(migrate, processHandle, StructureAuth.getDirectoryUser());
    myStructureJobManager.execute(job, "system");
    return getRedirectToProcess(processHandle.getId(), true, true);
  }

  /**
   * Worked example for a checked "migrate-st-42". With "st-42-overwrite-id"=7 and
   * "st-42-overwrite" true, 42 maps to 7. With overwrite false but "st-42-overwrite-by-name" true,
   * 42 maps to 42. With both false, 42 maps to 0. When the overwrite id is 0, 42 maps to 42.
   */
  private HashMap<Long, Long> getSelectedStructures() {
    final HashMap<Long, Long> selectedStructures = new HashMap<Long, Long>();
    final Map formParams = ActionContext.getSingleValueParameters();
    for(Object param : formParams.keySet()) {
      // The single-value parameter map is raw, so keys that are not strings are skipped.
      if(!(param instanceof String)) {
        continue;
      }
      final String paramName = ((String) param);
      if(!paramName.startsWith(MIGRATE_PREFIX) || !getBoolean(paramName)) {
        continue;
      }
      // A suffix that does not parse falls back to 0 and is skipped, so id 0 can never be
      // selected, which matches setPreviews dropping zero-id previews.
      final long structureId = StructureUtil.lv(paramName.substring(MIGRATE_PREFIX.length()), 0L);
      if(structureId == 0L) {
        logger.warn("structure migration: could not recognize structure id in form parameters");
        continue;
      }

      final String overwriteParamName = "st-" + structureId + "-overwrite";
      long newId = structureId;
      final long overwriteId = getLong(overwriteParamName + "-id");
      if(overwriteId != 0L) {
        if(getBoolean(overwriteParamName)) {
          newId = overwriteId;
        } else if(!getBoolean(overwriteParamName + "-by-name")) {
          newId = 0L;
        }
      }
      selectedStructures.put(structureId, newId);
    }
    return selectedStructures;
  }

  /**
   * Each preview has its project keys checked, is filed as resolved or unresolved, and gets an
   * overwrite target. The target is its own id when a structure with that id is accessible,
   * otherwise the first structure found with the same name, otherwise none.
   */
  private void setPreviews(List<MigratePreview> previews) {
    final Set<String> unresolvedProjects = new HashSet<String>();
    for(MigratePreview preview : previews) {
      if(preview.getId() == 0L) {
        logger.warn("structure migration: structure " + preview.getName() + " in a backup file has zero id, " +
            "excluding it from the preview");
        continue;
      }
      for(String projectKey : preview.getProjectKeys()) {
        // Keys already known to be missing skip the ProjectManager lookup, but they still mark
        // this preview unresolved.
        if(unresolvedProjects.contains(projectKey)) {
          preview.setProjectsResolved(false);
          continue;
        }
        if(!myProjectKeysToNames.containsKey(projectKey)) {
          final Project project = myProjectManager.getProjectObjByKeyIgnoreCase(projectKey);
          if(project == null) {
            unresolvedProjects.add(projectKey);
            preview.setProjectsResolved(false);
            continue;
          }
          myProjectKeysToNames.put(projectKey, project.getName());
        }
      }
      // The preview is listed before its overwrite target is set; the list holds the same object,
      // so the target set below still shows on the page.
      if(preview.isProjectsResolved()) {
        myPreviews.add(preview);
      } else {
        myUnresolvedPreviews.add(preview);
      }
      // A same-id match passes false as the second argument, while the name match below passes
      // true, which lets the preview distinguish the two kinds of target.
      if(myStructureManager.isAccessible(preview.getId(), null)) {
        preview.setOverwriteId(preview.getId(), false);
      } else {
        final List<Structure> structures = myStructureManager.getStructuresByName(preview.getName(), null, true);
        if(structures.isEmpty()) {
          continue;
        }
        preview.setOverwriteId(structures.get(0).getId(), true);
      }
    }
  }

  public String getRestoreFilename() {
    return myRestoreFilename;
  }

  public void setRestoreFilename(String restoreFilename) {
    // Trimmed, so that spaces pasted around a path do not make the existence check fail.
    myRestoreFilename = restoreFilename == null ? null : restoreFilename.trim();
  }

  public boolean isOptionsPassed() {
    return myOptionsPassed;
  }

  public void setOptionsPassed(boolean optionsPassed) {
    myOptionsPassed = optionsPassed;
  }

  public void setMigratePermissions(boolean migratePermissions) {
    myMigratePermissions = migratePermissions;
  }

  public void setMigrateFavorites(boolean migrateFavorites) {
    myMigrateFavorites = migrateFavorites;
  }

  public void setMigrateViews(boolean migrateViews) {
    myMigrateViews = migrateViews;
  }

  public void setMigrateViewAssociations(boolean migrateViewAssociations) {
    myMigrateViewAssociations = migrateViewAssociations;
  }

  public void setMigratePerspectives(boolean migratePerspectives) {
    myMigratePerspectives = migratePerspectives;
  }

  public void setMigrateSynchronizers(boolean migrateSynchronizers) {
    myMigrateSynchronizers = migrateSynchronizers;
  }

  public void setMigrateHistories(boolean migrateHistories) {
    myMigrateHistories = migrateHistories;
  }

  public LongSortedSet getInvalidStructures() {
    return myErrorsContainer.getInvalidStructures();
  }

  public String getInvalidItemMessage(ItemIdentity itemId) {
    // Issue identities are looked up by their long id in the issue message map, and all other
    // identities by the identity itself in the item message map.
    return CoreIdentities.isIssue(itemId) ? myErrorsContainer.getInvalidIssueMessages().get(itemId.getLongId()) :
        myErrorsContainer.getInvalidItemMessages().get(itemId);
  }

  public boolean hasInvalidItemMessage(ItemIdentity itemId) {
    return CoreIdentities.isIssue(itemId) ? myErrorsContainer.getInvalidIssueMessages().containsKey(itemId.getLongId()) :
        myErrorsContainer.getInvalidItemMessages().containsKey(itemId);
  }

  public Collection<ItemIdentity> getInvalidItemsForStructure(long structure) {
    ItemIdentitySet r = myErrorsContainer.getInvalidStructureItems().get(structure);
    // Structures without invalid items get an empty set instead of null, so the page can iterate
    // the result directly.
    return r != null ? r : Collections.<ItemIdentity>emptySet();
  }

  public Collection<ItemIdentity> getInvalidItemsForHistory(long structure) {
    ItemIdentitySet r = myErrorsContainer.getInvalidHistoryItems().get(structure);
    return r != null ? r : Collections.<ItemIdentity>emptySet();
  }

  public List<String> getOtherStructureProblems(long structure) {
    return myErrorsContainer.getStructureOtherProblems().get(structure);
  }

  public List<String> getOtherProblems() {
    return myErrorsContainer.getOtherProblems();
  }

  public boolean hasOtherProblems() {
    return !myErrorsContainer.getOtherProblems().isEmpty();
  }

  public String getStructureName(long structure) {
    String name = myStructureNames.get(structure);
    // Names are HTML-encoded for the page; ids without a recorded name show as "?".
    return name != null ? htmlEncode(name) : "?";
  }

  public Map<Long, Long> getChangedPerspectiveIds() {
    return myChangedPerspectiveIds;
  }

  public boolean isSynchronizerOwnersResolved() {
    return mySynchronizerOwnersResolved;
  }

  public long getGlobalStructureId() {
    return 1L;
  }

  /**
   * Only resolved previews are scanned; overwrite targets on unresolved previews do not count.
   */
  public boolean hasOverwrites() {
    for(final MigratePreview preview : myPreviews) {
      if(preview.isOverwrite()) {
        return true;
      }
    }
    return false;
  }

  public boolean hasArchivedStructures() {
    for(final MigratePreview preview : myPreviews) {
      if(preview.isArchived()) {
        return true;
      }
    }
    return false;
  }

  public void setStateId(long stateId) {
    myStateId = stateId;
  }

  /**
   * Carries a job's outcome from the worker thread to a later request through the StatefulManager.
   * Every accessor is synchronized, so values written by the job are visible to the thread that
   * reads them.
   */
  private static class MigrationResult {
    private Throwable myException;
    private boolean mySucceeded;
    private ErrorsContainer myErrorsContainer;
    private Map<Long, String> myStructureNames;
    private Map<Long, Long> myChangedPerspectiveIds;
    private String myFilename;

    public synchronized Throwable getException() {
      return myException;
    }

    public synchronized void setException(Throwable exception) {
      myException = exception;
    }

    public synchronized boolean isSucceeded() {
      return mySucceeded;
    }

    public synchronized void setSucceeded(boolean succeeded) {
      mySucceeded = succeeded;
    }

    public synchronized ErrorsContainer getErrorsContainer() {
      return myErrorsContainer;
    }

    public synchronized void setErrorsContainer(ErrorsContainer errorsContainer) {
      myErrorsContainer = errorsContainer;
    }

    public synchronized Map<Long, String> getStructureNames() {
      return myStructureNames;
    }

    public synchronized void setStructureNames(Map<Long, String> structureNames) {
      myStructureNames = structureNames;
    }

    public synchronized Map<Long, Long> getChangedPerspectiveIds() {
      return myChangedPerspectiveIds;
    }

    public synchronized void setChangedPerspectiveIds(Map<Long, Long> changedPerspectiveIds) {
      myChangedPerspectiveIds = changedPerspectiveIds;
    }

    public synchronized String getFilename() {
      return myFilename;
    }

    public synchronized void setFilename(String filename) {
      myFilename = filename;
    }
  }

  /**
   * A non-static inner class, so the job uses myRestoreFilename and myStatefulManager of the
   * action instance that created it.
   */
  private class MigrationJob extends AbstractStructureJob {
    private final MigrateOperation myMigrate;
    private final ProcessHandle myProcessHandle;
    private final User myUser;

    public MigrationJob(MigrateOperation migrate1, ProcessHandle processHandle, User user) {
      myMigrate = migrate1;
      myProcessHandle = processHandle;
      myUser = user;
    }

    @Override
    protected void doJob() throws Exception {
      myProcessHandle.setStatus(ProcessStatus.RUNNING);
      MigrationResult result = new MigrationResult();
      // The filename is recorded before the migration starts, so the result page can show it even
      // when the migration fails.
      result.setFilename(myRestoreFilename);
      try {
        myMigrate.migrate();
        result.setSucceeded(true);
        // The errors, names and changed perspective ids are stored only on success; after a
        // failure they stay null, and showMigrationResult substitutes defaults where it does.
        result.setErrorsContainer(myMigrate.getMigrateErrors());
        result.setStructureNames(myMigrate.getStructureNames());
        result.setChangedPerspectiveIds(myMigrate.getChangedPerspectiveIds());
      } catch(Exception | LinkageError e) {
        // The failure is recorded rather than rethrown, so it reaches the user through the result
        // page.
        result.setException(e);
      } finally {
        // Runs on success and failure alike, so the process always ends FINISHED with a
        // show-result button attached.
        myProcessHandle.setStatus(ProcessStatus.FINISHED);
        setResult(result);
      }
    }

    @Override
    public User getUser() {
      return myUser;
    }

    private void setResult(MigrationResult result) {
      final long stateId = myStatefulManager.putState(result);
      // Link back to this action with the stored state id, which makes action() take the
      // showMigrationResult branch.
      final String url = StructureUtil.getBaseUrl() + "/secure/admin/StructureMigrate.jspa?stateId=" + stateId;
      // Builds on the handle's current parameters, so the process name set in runMigration is kept
      // and the button is added to it.
      final ProcessDisplayParameters newParams = new ProcessDisplayParameters.Builder(myProcessHandle.getParameters())
          .addButton(url, "str.admin.restore.process.showResult").build();
      myProcessHandle.setParameters(newParams);
    }
  }
}
