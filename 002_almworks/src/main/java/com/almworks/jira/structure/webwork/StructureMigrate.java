/*
 * Admin web action that migrates structures from a backup file over several requests. A request
 * with a filename but no options checks the file, builds per-structure previews and resolves their
 * projects and overwrite targets, then shows the options page. A request with options reads the
 * chosen structures and extensions from the form parameters and builds a migrate operation. It
 * runs that operation as a background job tied to a process handle and redirects to the process
 * page. The job stores a MigrationResult in the stateful manager and adds a button whose link
 * carries the state id back into this action, which then renders the stored outcome.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.integers.LongSortedSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.backup.ErrorsContainer;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.backup.ConfigurationMigratePreview;
import com.almworks.jira.structure.backup.ErrorsContainerImpl;
import com.almworks.jira.structure.backup.MigrateOperation;
import com.almworks.jira.structure.backup.MigratePreview;
import com.almworks.jira.structure.backup.MigratePreviewOperation;
import com.almworks.jira.structure.backup.StructureBackupManagerImpl;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.stateful.StatefulManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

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

import webwork.action.ResultException;

/**
 * @noinspection UnusedDeclaration
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureMigrate extends StructureAdminActionSupport {
    private static final Logger logger = LoggerFactory.getLogger(StructureMigrate.class);
    // The callback of collectCheckedParams receives a name that getSelectedStructures parses as a
    // long structure id; names that do not parse to a non-zero id are skipped.
    private static final String MIGRATE_STRUCTURE_PREFIX = "migrate-st-";
    // Names collected under this prefix are added unchanged to the extension key set passed to the
    // migrate operation.
    private static final String MIGRATE_EXTENSION_PREFIX = "migrate-ext-";

    private final ProjectManager myProjectManager;
    // Typed as the implementation because the preview and migrate operations are obtained from it;
    // the constructor casts, so any other StructureBackupManager fails with ClassCastException at
    // construction.
    private final StructureBackupManagerImpl myBackupManager;
    private final JiraHome myJiraHome;
    private final StructureManager myStructureManager;
    private final ProcessHandleManager myProcessHandleManager;
    private final StructureJobManager myStructureJobManager;
    private final StatefulManager myStatefulManager;
    private final ManualAdjustmentService myAdjustmentService;
    private final PluginAccessor myPluginAccessor;

    // action parameters: parameters of the restored file
    private Long myStateId;
    // Trimmed on set; on the result page it is replaced by the filename stored with the migration
    // result.
    private String myRestoreFilename;
    // False means the request is the preview phase; true means the options form was submitted and
    // the migration should be built.
    private boolean myOptionsPassed;

    // action results
    private ErrorsContainer myErrorsContainer;
    // Previews whose project keys all resolved on this instance; filled only by setPreviews during
    // the preview phase.
    private final List<MigratePreview> myPreviews = new ArrayList<MigratePreview>();
    // Previews with at least one unknown project key; they are logged in action() and kept apart
    // from myPreviews.
    private final List<MigratePreview> myUnresolvedPreviews = new ArrayList<MigratePreview>();
    private ConfigurationMigratePreview myConfigurationMigratePreview;
    // Stays empty except in the preview phase, where the keys come from the preview operation.
    private Set<String> myExtensionKeys = Collections.emptySet();

    // action parameters: checkbox values
    private boolean myMigrateSynchronizers;
    // Each checkbox flag below defaults to false, so an option the form does not submit is not
    // migrated.
    private boolean myMigrateHistories;
    private boolean myMigrateGenericItemHistory;
    private boolean myMigratePermissions;
    private boolean myMigrateFavoriteStructures;
    private boolean myMigrateViews;
    private boolean myMigrateViewAssociations;
    private boolean myMigratePerspectives;
    private boolean myMigrateStructureProperties;
    private boolean myMigrateStructureItemProperties;
    private boolean myMigrateManualAdjustments;
    private boolean myMigrateConfiguration;
    private boolean myMigrateDarkFeatures;
    private boolean myMigrateSavedColumns;
    private boolean myMigrateNotes;


    // project map. Key = project key, value = project name
    private HashMap<String, String> myProjectKeysToNames = new HashMap<String, String>();
    // are all synchronizer owners resolved?
    private boolean mySynchronizerOwnersResolved;
    // Filled only on the result page; a null from the stored result is replaced by an empty map so
    // getStructureName can look it up.
    private Map<Long, String> myStructureNames;

    // Copied as is from the stored result and may be null when the job did not succeed.
    private Map<Long, Long> myChangedPerspectiveIds;

    public StructureMigrate(StructureBackupManager backupManager, StructureLicenseManager licenseManager,
        StructurePluginHelper helper, JiraHome jiraHome, StructureManager structureManager, ProcessHandleManager processHandleManager,
        StructureJobManager structureJobManager, ProjectManager projectManager,
        StatefulManager statefulManager, ManualAdjustmentService adjustmentService,
        PluginAccessor pluginAccessor)
    {
        super(licenseManager, helper);
        myProjectManager = projectManager;
        // See the field note: the cast ties this action to the bundled backup manager
        // implementation.
        myBackupManager = (StructureBackupManagerImpl) backupManager;
        myStructureManager = structureManager;
        myJiraHome = jiraHome;
        myProcessHandleManager = processHandleManager;
        myStructureJobManager = structureJobManager;
        myStatefulManager = statefulManager;
        myAdjustmentService = adjustmentService;
        myPluginAccessor = pluginAccessor;
    }

    public Collection<MigratePreview> getPreviews() {
        return myPreviews;
    }

    public Collection<MigratePreview> getUnresolvedPreviews() {
        return myUnresolvedPreviews;
    }

    public ConfigurationMigratePreview getConfigurationMigratePreview() {
        return myConfigurationMigratePreview;
    }

    // Reads the cache built by setPreviews, so only keys met during the preview phase have a name
    // here.
    public String getProjectName(String projectKey) {
        return StructureUtil.nn(myProjectKeysToNames.get(projectKey));
    }

    // The system admin check comes first for every request; the stateId branch comes before the
    // execution, license and XSRF checks, so reopening a finished result needs only admin rights.
    protected String action() throws ResultException {
        checkSystemAdmin();

        if (myStateId != null) {
            return showMigrationResult();
        }

        // Without an executed form submission only the input page is shown.
        if (!isExecuted())
            return "input";
        checkLicensed();
        requireXsrfChecked();

        // An empty filename is rejected before any file system access.
        if (StringUtils.isEmpty(myRestoreFilename)) {
            addError("restoreFilename", getText("str.admin.restore.nofilename"));
            return "error";
        }

        File file = new File(myRestoreFilename);
        // A relative name is resolved against the JIRA import directory: "backup.zip" becomes that
        // directory plus "backup.zip", while an absolute path is used unchanged.
        if (!file.isAbsolute())
            file = new File(myJiraHome.getImportDirectory(), myRestoreFilename);
        if (!file.exists()) {
            // The path is HTML-encoded because it is embedded in an error message rendered on the
            // page.
            addError("restoreFilename", getText("str.admin.restore.error-nofile", htmlEncode(file.getAbsolutePath())));
            return "error";
        }
        if (!file.isFile() || !file.canRead()) {
            addError("restoreFilename", getText("str.admin.restore.noaccess", htmlEncode(file.getAbsolutePath())));
            return "error";
        }

        // The file check runs in both phases; any exception it throws is reported as an unreadable
        // backup file with the exception's message.
        final MigratePreviewOperation previewOperation = myBackupManager.getMigratePreviewOperation().setFile(file);
        try {
            previewOperation.checkBackupFile();
        } catch (Exception e) {
            // caught exception here - treat as file verification problem
            logger.warn("structure migration: problem reading a backup file", e);
            addError("restoreFilename", getText("str.admin.restore.badfile", e.getMessage()));
            return "error";
        }

        // options not passed: good file - use short preview operation for summary

        if (!myOptionsPassed) {
            // Preview phase: nothing is migrated; the results fill the fields the options page
            // reads.
            try {
                previewOperation.readAndCheck();
                setConfigurationMigratePreview(previewOperation.getConfigurationMigratePreview());
                setExtensionKeys(previewOperation.getExtensionKeys());
                // The current user's collator is handed to the preview operation when it produces
                // the preview list.
                Collator currentUserCollator = myHelper.getCollator(myHelper.getUser());
                setPreviews(previewOperation.getPreviews(currentUserCollator));
                // setPreviews has already split the list, so this loop logs only structures with
                // unknown project keys.
                for (MigratePreview preview : myUnresolvedPreviews) {
                    String msg = String.format("Structure '%s' (id = %d) can not be restored because it contains issues from " +
                            "projects that are not found on this JIRA instance. Structure projects: %s",
                            preview.getName(), preview.getId(), preview.getProjectKeys());
                    logger.warn(msg);
                }
                // Read from the preview operation and exposed to the options page through
                // isSynchronizerOwnersResolved.
                mySynchronizerOwnersResolved = previewOperation.isSynchronizerOwnersResolved();
                return "options";
            } catch (IOException e) {
                logger.warn("structure migration: a problem occurred while building the preview of a backup file " + file, e);
                addError("restoreFilename", getText("str.admin.restore.exception", htmlEncode(e.toString())));
                return "error";
            }
        }
        // Built from the submitted form; see getSelectedStructures for how each value is chosen.
        final HashMap<Long, Long> selectedStructures = getSelectedStructures();

        // options passed - process file according to options
        if (selectedStructures.isEmpty()) {
            // With the options submitted but no structure checked there is nothing to migrate, so
            // the request ends with an error.
            String errorMsg = "no structures to restore";
            logger.warn("structure migration: " + errorMsg);
            addError("restoreFilename", getText("str.admin.restore.exception", errorMsg));
            return "error";
        }

        final MigrateOperation migrateOperation;
        try {
            // setParams takes fifteen plain booleans in a fixed order, so swapping two flags still
            // compiles but migrates the wrong data; the order here must match its parameter list.
            migrateOperation = myBackupManager.getMigrateOperation()
                    .setParams(file,
                            myMigratePermissions,
                            myMigrateSynchronizers,
                            myMigrateHistories,
                            myMigrateGenericItemHistory,
                            myMigrateFavoriteStructures,
                            myMigrateViews,
                            myMigrateViewAssociations,
                            myMigratePerspectives,
                            myMigrateStructureProperties,
                            myMigrateStructureItemProperties,
                            myMigrateManualAdjustments,
                            myMigrateConfiguration,
                            myMigrateDarkFeatures,
                            myMigrateSavedColumns,
                            myMigrateNotes,
                            selectedStructures,
                            getSelectedExtensions(),
                            getLoggedInUser());
            // The file is checked again in this request; a failure here, like any exception from
            // setParams, is reported on the filename field.
            migrateOperation.checkBackupFile();
        } catch (Exception e) {
            logger.warn("structure migration: a problem occurred", e);
            addError("restoreFilename", getText("str.admin.restore.exception", htmlEncode(e.toString())));
            return "error";
        }

        // checked options, ready to create the restore job
        try {
            // A job manager failure becomes a form error; any other Exception or a LinkageError
            // goes to throwGeneralRestoreProblem, which always throws, and the throw keyword there
            // only tells the compiler the branch ends.
            return runMigration(migrateOperation);
        } catch (StructureJobException e) {
            logger.warn("structure migration: cannot execute background job", e);
            addError("restoreFilename", getText("str.admin.restore.exception", htmlEncode(e.getLocalizedMessage())));
            return "error";
        } catch (Exception | LinkageError e) {
            //noinspection ThrowableResultOfMethodCallIgnored
            throw throwGeneralRestoreProblem(e);
        }
    }

    // Loads the MigrationResult the job stored. Success wins even if an exception is also set. A
    // stored exception becomes a general error. Otherwise the error page is shown. A missing state
    // id yields an error message instead of an exception.
    private String showMigrationResult() throws ResultException {
        try {
            MigrationResult result = myStatefulManager.getState(myStateId, MigrationResult.class);
            myRestoreFilename = result.getFilename();
            myErrorsContainer = result.getErrorsContainer();
            myStructureNames = result.getStructureNames();
            myChangedPerspectiveIds = result.getChangedPerspectiveIds();

            // An empty container keeps the invalid item getters from dereferencing null while the
            // success page renders.
            if(myErrorsContainer == null) myErrorsContainer = new ErrorsContainerImpl();
            if(myStructureNames == null) myStructureNames = Collections.emptyMap();


            Throwable exception = result.getException();
            if (result.isSucceeded()) {
                return "success";
            }
            if (exception != null) {
                throw throwGeneralRestoreProblem(exception);
            }
            return "error";
        } catch (StatefulManager.StateException e) {
            addError("restoreFilename", getText("str.admin.restore.error.noState"));
            StructureUtil.warnExceptionIfDebug(logger, "cannot show restore process state", e);
        }
        return "error";
    }

    // Never returns normally; the ResultException return type lets callers write "throw
    // throwGeneralRestoreProblem(e)" so the compiler sees the branch end.
    private ResultException throwGeneralRestoreProblem(Throwable e) throws ResultException {
        logger.error("structure migration operation problem", e);
        addError("restoreFilename", getText("str.admin.restore.exception", htmlEncode(e.toString())));
        throw new ResultException("error");
    }

    // The process handle and the job are created for the same current user; the user is then
    // redirected to the process page, where the job's result button appears when it finishes.
    private String runMigration(MigrateOperation migrate) throws StructureJobException, ResultException {
        // create new process
        String processName = getText("str.admin.migrate.process.name");
        // Only the process name is set here; MigrationJob.setResult later copies these parameters
        // and adds the result button.
        ProcessDisplayParameters dispParams = new ProcessDisplayParameters.Builder()
                .withProcessName(processName)
                .build();
        final ProcessHandle processHandle = myProcessHandleManager.createNew(StructureAuth.getUser(), dispParams);

        // create job for restore operation
        MigrationJob job = new MigrationJob(migrate, processHandle, StructureAuth.getUser());
        // The job runs later on another thread, so this action's fields that the job reads must
        // already be set.
        myStructureJobManager.execute(job, "system");
        return getRedirectToProcess(processHandle.getId(), true, true);
    }

    // Maps each checked structure id to the id it should be written to, or 0 when declined. Take
    // checked structure 10 with st-10-overwrite-id 25. If st-10-overwrite is true, 10 maps to 25.
    // If it is false and st-10-overwrite-by-name is false, 10 maps to 0. If it is false but
    // by-name is true, 10 maps to 10. When the overwrite id is 0, 10 maps to 10.
    private HashMap<Long, Long> getSelectedStructures() {
        // structure ID -> assigned (overwrite) ID or 0 if declined
        final HashMap<Long, Long> selectedStructures = new HashMap<>();
        // Each checked name is handled separately; a repeated id just overwrites its earlier map
        // entry.
        collectCheckedParams(MIGRATE_STRUCTURE_PREFIX, paramName -> {
            long structureId = StructureUtil.lv(paramName, 0L);
            if (structureId == 0L) {
                logger.warn("structure migration: could not recognize structure id in form parameters");
                return;
            }

            // we know that structure with this id should be migrated.
            // Now: do we want to overwrite, create new, or skip?

            String overwriteParamName = "st-" + structureId + "-overwrite";

            // two passed struct IDs: structure ID (possibly to overwrite), and preview.getOverwriteId()
            // if preview.getOverwriteId() == structureId, then the structure is selected by ID
            // otherwise, one of two conditions is true:
            // 1. preview.getOverwriteId() is a different structure ID, then the corresponding structure was selected by name
            // 2. preview.getOverwriteId() == 0: no found structure to overwrite

            // we'll use ID to overwrite if structure was found by ID or by name, or "checked" otherwise
            long newId = structureId; // we overwrite by default
            // A value of 0 means no existing structure matched, so the structure keeps its own id.
            long overwriteId = getLong(overwriteParamName + "-id");
            if (overwriteId != 0L) {
                // there was a structure ID to overwrite
                if (getBoolean(overwriteParamName)) {
                    // structure found by ID or by name
                    newId = overwriteId;
                } else {
                    // structure found by name but not chosen
                    if (!getBoolean(overwriteParamName + "-by-name"))
                        newId = 0; // declined structure
                }
            }

            selectedStructures.put(structureId, newId);
        });
        return selectedStructures;
    }

    // Extension keys are collected as received; duplicates collapse in the set.
    private Set<String> getSelectedExtensions() {
        final Set<String> selectedExtensions = new HashSet<>();
        collectCheckedParams(MIGRATE_EXTENSION_PREFIX, selectedExtensions::add);
        return selectedExtensions;
    }

    // A null preview is replaced by a default instance, so the options page always has an object
    // to read.
    private void setConfigurationMigratePreview(ConfigurationMigratePreview configurationMigratePreview) {
        if (configurationMigratePreview != null)
            myConfigurationMigratePreview = configurationMigratePreview;
        else
            myConfigurationMigratePreview = new ConfigurationMigratePreview();
    }

    // Sorts previews into resolved and unresolved lists and marks which existing structure each
    // would overwrite. Example: a preview with keys A and B, where only A exists. A's name is
    // cached. B is added to the unresolved set and the preview is marked unresolved. Any later
    // preview with B skips the lookup.
    private void setPreviews(List<MigratePreview> previews) {
        // check projects and structures
        Set<String> unresolvedProjects = new HashSet<String>();
        // Previews with id 0 land in neither list, so they are never offered for selection.
        for (MigratePreview preview : previews) {
            if (preview.getId() == 0L) {
                // previews with zero id are excluded from the preview
                logger.warn("structure migration: structure " + preview.getName() + " in a backup file has zero id, excluding it from the preview");
                continue;
            }

            // The code only ever sets projects-resolved to false, so a single unknown key is
            // enough to move a preview to the unresolved list.
            for (String projectKey : preview.getProjectKeys()) {
                // don't query ProjectManager twice for the same key
                // save us some time
                if (unresolvedProjects.contains(projectKey)) {
                    preview.setProjectsResolved(false);
                    continue;
                }

                // Keys already cached in myProjectKeysToNames skip the lookup; the lookup ignores
                // case, but the name is cached under the key as written in the backup.
                if (!myProjectKeysToNames.containsKey(projectKey)) {
                    Project project = myProjectManager.getProjectObjByKeyIgnoreCase(projectKey);
                    // remember unresolved keys so they are not looked up again
                    if (project == null) {
                        unresolvedProjects.add(projectKey);
                        preview.setProjectsResolved(false);
                    } else {
                        myProjectKeysToNames.put(projectKey, project.getName());
                    }
                }
            }
            // The list is chosen after all keys are checked, so a preview is never added to both
            // lists.
            if (preview.isProjectsResolved()) {
                myPreviews.add(preview);
            } else {
                myUnresolvedPreviews.add(preview);
            }

            // An existing structure with the same id is overwritten with the by-name flag false;
            // otherwise a name match is tried.
            if (myStructureManager.isAccessible(preview.getId(), null))
                preview.setOverwriteId(preview.getId(), false);
            else {
                // When several structures share the name, the first returned is used; with none,
                // no overwrite id is set.
                List<Structure> structures = myStructureManager.getStructuresByName(preview.getName(), null, true);
                if (structures.isEmpty())
                    continue;
                preview.setOverwriteId(structures.get(0).getId(), true);
            }
        }
    }

    public Set<String> getExtensionKeys() {
        return myExtensionKeys;
    }

    public void setExtensionKeys(Set<String> extensionKeys) {
        myExtensionKeys = extensionKeys;
    }

    // getters / setters

    public String getRestoreFilename() {
        return myRestoreFilename;
    }

    public void setRestoreFilename(String restoreFilename) {
        // Surrounding whitespace is trimmed so a pasted path still resolves.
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

    public void setMigrateFavoriteStructures(boolean migrateFavoriteStructures) {
        myMigrateFavoriteStructures = migrateFavoriteStructures;
    }

    public void setMigrateViews(boolean migrateViews) {
        myMigrateViews = migrateViews;
    }

    public void setMigrateStructureProperties(boolean migrateStructureProperties) {
        myMigrateStructureProperties = migrateStructureProperties;
    }

    public void setMigrateStructureItemProperties(boolean migrateStructureItemProperties) {
        myMigrateStructureItemProperties = migrateStructureItemProperties;
    }

    public boolean isMigrateStructureProperties() {
        return myMigrateStructureProperties;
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

    public void setMigrateGenericItemHistory(boolean migrate) {
        myMigrateGenericItemHistory = migrate;
    }

    public boolean isMigrateManualAdjustments() {
        return myMigrateManualAdjustments;
    }

    public void setMigrateManualAdjustments(boolean migrateManualAdjustments) {
        myMigrateManualAdjustments = migrateManualAdjustments;
    }

    public boolean isMigrateConfiguration() {
        return myMigrateConfiguration;
    }

    public void setMigrateConfiguration(boolean migrateConfiguration) {
        myMigrateConfiguration = migrateConfiguration;
    }

    public boolean isMigrateDarkFeatures() {
        return myMigrateDarkFeatures;
    }

    public void setMigrateDarkFeatures(boolean migrateDarkFeatures) {
        myMigrateDarkFeatures = migrateDarkFeatures;
    }

    public boolean isMigrateSavedColumns() {
        return myMigrateSavedColumns;
    }

    public void setMigrateSavedColumns(boolean migrateSavedColumns) {
        myMigrateSavedColumns = migrateSavedColumns;
    }

    public boolean isMigrateNotes() {
        return myMigrateNotes;
    }

    public void setMigrateNotes(boolean migrateNotes) {
        myMigrateNotes = migrateNotes;
    }

    // This getter and the other invalid item getters below read the errors container, which is set
    // only by showMigrationResult; on other pages it is null.
    public LongSortedSet getInvalidStructures() {
        return myErrorsContainer.getInvalidStructures();
    }

    // Issue problems are keyed by the issue's long id and other items by their identity, so the
    // issue check picks the map.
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

    // A structure with no entry yields an empty collection rather than null.
    public Collection<ItemIdentity> getInvalidItemsForStructure(long structure) {
        ItemIdentitySet r = myErrorsContainer.getInvalidStructureItems().get(structure);
        return r != null ? r : Collections.emptySet();
    }

    public Collection<ItemIdentity> getInvalidItemsForHistory(long structure) {
        ItemIdentitySet r = myErrorsContainer.getInvalidHistoryItems().get(structure);
        return r != null ? r : Collections.emptySet();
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

    // The name is HTML-encoded here, and the HtmlSafe annotation keeps Velocity from escaping it a
    // second time; unknown ids show "?".
    @HtmlSafe
    public String getStructureName(long structure) {
        String name = myStructureNames.get(structure);
        return name != null ? htmlEncode(name) : "?";
    }

    @HtmlSafe
    public String getExtensionName(String key) {
        // When no plugin with this key is installed, the key itself is shown, encoded the same
        // way.
        Plugin plugin = myPluginAccessor.getPlugin(key);
        String nameOrKey = plugin != null ? plugin.getName() : key;
        return htmlEncode(nameOrKey);
    }

    public Map<Long, Long> getChangedPerspectiveIds() {
        return myChangedPerspectiveIds;
    }
    
    public boolean isSynchronizerOwnersResolved() {
        return mySynchronizerOwnersResolved;
    }
    
    // Always 1; the page reads it through this getter.
    public long getGlobalStructureId() {
        return 1L;
    }

    // Only resolved previews are scanned; unresolved ones do not count even if they have an
    // overwrite target.
    public boolean hasOverwrites() {
        for (MigratePreview preview : myPreviews) {
            if (preview.isOverwrite()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasArchivedStructures() {
        for (MigratePreview preview : myPreviews) {
            if (preview.isArchived()) {
                return true;
            }
        }
        return false;
    }

    // Called when the request carries a stateId parameter, as the result button's link does; a
    // non-null myStateId sends action() to the result page.
    public void setStateId(long stateId) {
        myStateId = stateId;
    }

    public boolean isManualAdjustmentServiceEnabled() {
        return myAdjustmentService.isEnabled();
    }

    // Background job that runs the prepared migrate operation. It reads myRestoreFilename and
    // myStatefulManager from the action instance that created it.
    private class MigrationJob extends AbstractStructureJob {
        private final MigrateOperation myMigrate;
        private final ProcessHandle myProcessHandle;
        private final ApplicationUser myUser;

        public MigrationJob(MigrateOperation migrate, ProcessHandle processHandle, ApplicationUser user) {
            myMigrate = migrate;
            myProcessHandle = processHandle;
            myUser = user;
        }

        /**
         * The result is stored in the finally block, so the result button appears even after a
         * failure. An Error other than LinkageError is not caught: the stored result then has
         * neither success nor an exception, and the result page shows a plain error.
         */
        @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
        protected void doJob() throws Exception {
            // The status goes to RUNNING before any work and to FINISHED in the finally block,
            // whatever the outcome.
            myProcessHandle.setStatus(ProcessStatus.RUNNING);
            MigrationResult result = new MigrationResult();
            result.setFilename(myRestoreFilename);
            try {
                myMigrate.migrate();
                result.setSucceeded(true);
                result.setErrorsContainer(myMigrate.getMigrateErrors());
                result.setStructureNames(myMigrate.getStructureNames());
                result.setChangedPerspectiveIds(myMigrate.getChangedPerspectiveIds());
            } catch (Exception | LinkageError e) {
                // Only the exception is recorded; the errors container, names and perspective ids
                // stay null, and showMigrationResult fills in empty defaults.
                result.setException(e);
            } finally {
                // FINISHED is set before the result button is added, so the handle is already
                // finished when the button appears.
                myProcessHandle.setStatus(ProcessStatus.FINISHED);
                setResult(result);
            }
        }

        public ApplicationUser getUser() {
            return myUser;
        }

        /**
         * Stores the result and adds a button that links back to this action; with state id 42 the
         * link ends in "StructureMigrate.jspa?stateId=42", which setStateId picks up.
         */
        private void setResult(MigrationResult result) {
            long stateId = myStatefulManager.putState(result);
            String url = StructureUtil.getBaseUrl() + "/secure/admin/StructureMigrate.jspa?stateId=" + stateId;
            ProcessDisplayParameters newParams = new ProcessDisplayParameters.Builder(myProcessHandle.getParameters())
                    .addButton(url, "str.admin.restore.process.showResult")
                    .build();
            myProcessHandle.setParameters(newParams);
        }
    }

    // Carries the job's outcome from the job thread to a later request; every accessor is
    // synchronized, so values written in the job are visible when the result page reads them.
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
}
