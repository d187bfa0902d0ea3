/*
 * Runs the copy of a structure as a series of steps: proceed() moves the CopyStep forward, queues
 * a CopyJob with the job manager and returns a latch that onJobFinished counts down when that job
 * ends. Fields shared by caller threads and the job are guarded by this object's monitor, which
 * getLock exposes. Constructor flags choose the optional parts: cloning issues, permissions,
 * synchronizers, manual adjustments, quick transforms and notes. The package-private copy* helpers
 * copy each part onto a new structure. cancel() acts according to the current step, and
 * createPartialStructure builds a copy from whatever clones exist so far.
 */
package com.almworks.jira.structure.copy;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.i18n.I18n;
import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.process.ProgressGauge;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.clone.IssueCloner;
import com.almworks.jira.structure.clone.IssueClonerMessage;
import com.almworks.jira.structure.clone.IssueClonerParams;
import com.almworks.jira.structure.clone.IssueClonerResult;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentChange;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager;
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager.PropertyKey;
import com.almworks.jira.structure.itemproperty.note.Notes;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.progress.ProgressImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

public class StructureCopyProcess implements ErrorMessageHandler {
  /**
   * Progress units used when issues will be cloned; UNITS_COPY_STRUCTURE alone is used when only
   * the structure is copied.
   */
  private static final int UNITS_TOTAL = 1000;
  public static final int UNITS_COPY_STRUCTURE = 50;
  /**
   * Milliseconds that cancel waits on the latch, once before and once after asking the job manager
   * to cancel, so up to about ten seconds in all.
   */
  private static final long CANCEL_MAX_WAIT = 5000;

  private static final Logger log = LoggerFactory.getLogger(StructureCopyProcess.class);

  private final StructureManager myStructureManager;
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final StructureViewManager myViewManager;
  private final StructureJobManager myJobManager;
  private final StructureSyncManager mySyncManager;
  private final StructurePropertyService myPropertyService;
  private final StructureItemPropertyManager myItemPropertyManager;
  private final ManualAdjustmentService myManualAdjustmentService;
  private final ExtensionService myExtensionService;
  private final IssueCloner myIssueCloner;

  private final boolean myCopyPermissions;
  private final boolean myCloneIssues;
  private final boolean myCopySynchronizers;
  private final ApplicationUser mySynchronizersOwner;
  private final boolean myCopyManualAdjustments;
  private final boolean myCopyQuickTransforms;
  private final boolean myCopyNotes;

  private final Structure mySourceStructure;
  private final Forest mySourceForest;
  private final List<SyncInstance> mySourceSynchronizers;
  private final ApplicationUser myUser;
  private final I18n myI18n;
  private final ProgressImpl myProgress;
  private final ForestCopier myForestCopier;

  /**
   * Starts at INITIAL and moves only through CopyStep.next() in proceed, or through setStep.
   */
  private CopyStep myStep = CopyStep.INITIAL;
  /**
   * proceed starts a new job only while this is SUCCESS, so a failed step stops the process.
   */
  private CopyStatus myStatus = CopyStatus.SUCCESS;
  /**
   * Non-zero only while a job is queued or running; onJobFinished resets it to 0.
   */
  private long myJobId;
  private boolean myCancelled;
  private Structure myCopiedStructure;
  private List<SyncInstance> myCopiedSynchronizers;
  /**
   * Errors reported through addErrorMessage, including those from the ForestCopier; getMessages
   * appends them after the cloner's messages.
   */
  private List<IssueClonerMessage> myMessages = Lists.newArrayList();
  /**
   * Set to null by onJobFinished once a structure was copied; otherwise it keeps the job's state,
   * including any partial cloner result.
   */
  private CopyState myState;
  /**
   * A new latch with count 1 is made for each queued job and is released in onJobFinished.
   */
  private CountDownLatch myLatch;

  public StructureCopyProcess(
    StructureManager structureManager, ForestService forestService, RowManager rowManager,
    StructureViewManager viewManager, StructureJobManager jobManager, StructureSyncManager syncManager,
    IssueCloner issueCloner, Structure sourceStructure, Forest sourceForest, FolderManager folderManager,
    IssueService issueService, JiraAuthenticationContext authCtx, StructurePropertyService propertyService,
    StructureItemPropertyManager itemPropertyManager, ManualAdjustmentService manualAdjustmentService,
    ExtensionService extensionService, boolean copyPermissions, boolean cloneIssues, boolean copySynchronizers,
    ApplicationUser synchronizersOwner, boolean copyManualAdjustments, boolean copyQuickTransforms,
    boolean copyNotes)
  {
    myStructureManager = structureManager;
    myForestService = forestService;
    myRowManager = rowManager;
    myViewManager = viewManager;
    myJobManager = jobManager;
    mySyncManager = syncManager;
    myIssueCloner = issueCloner;

    mySourceStructure = sourceStructure;
    mySourceForest = sourceForest;
    // Filled by copySynchronizers; hasCopySynchronizersErrors compares its size with the number
    // actually installed.
    mySourceSynchronizers = new ArrayList<>();

    // The user is taken from the thread that builds the process, not from the thread that later
    // runs the job.
    myUser = StructureAuth.getUser();
    myI18n = new JiraI18n(authCtx.getI18nHelper());

    myPropertyService = propertyService;
    myItemPropertyManager = itemPropertyManager;
    myManualAdjustmentService = manualAdjustmentService;
    myExtensionService = extensionService;
    myCopyPermissions = copyPermissions;
    myCloneIssues = cloneIssues;
    myCopySynchronizers = copySynchronizers;
    mySynchronizersOwner = synchronizersOwner;
    myCopyManualAdjustments = copyManualAdjustments;
    myCopyQuickTransforms = copyQuickTransforms;
    myCopyNotes = copyNotes;

    myProgress = new ProgressImpl();

    myState = new CopyState();
    // The process passes itself as the error handler, so copier errors end up in myMessages.
    myForestCopier = new ForestCopier(myCloneIssues, myRowManager, folderManager, issueService, forestService, this,
      mySourceForest);
  }

  public synchronized void setClonerParams(IssueClonerParams clonerParams) {
    myState.clonerParams = clonerParams;
  }

  @NotNull
  public synchronized CountDownLatch proceed() throws StructureJobException {
    // Returns a latch that is already open when the process was cancelled, has failed, or has no
    // further step, so callers that await it return at once.
    if (myCancelled ||
        myStatus != CopyStatus.SUCCESS ||
        myStep.next() == null)
    {
      return new CountDownLatch(0);
    }
    // On the first call, with no cloning or an empty forest, the step jumps to CLONE_ISSUES so
    // next() lands past it; an empty cloner result is set when cloning was requested, so later
    // lookups find a result.
    if (myStep == CopyStep.INITIAL) {
      if (!(myCloneIssues && !mySourceForest.isEmpty())) {
        // definitely no issues to be cloned
        myStep = CopyStep.CLONE_ISSUES;
        if (myCloneIssues) myState.clonerResult = new IssueClonerResult();
        myProgress.initialize(UNITS_COPY_STRUCTURE);
      } else {
        // Issue ids are collected once, before the clone step, from every row of the source
        // forest.
        myState.sourceIssues = getIssues();
        myProgress.initialize(UNITS_TOTAL);
      }
    }
    // QUEUED is set before submission; cancel relies on it to cancel the job through the job
    // manager instead of waiting.
    myStatus = CopyStatus.QUEUED;
    myProgress.setActivity(CopyStatus.QUEUED.getTitleI18nKey());
    myStep = myStep.next();
    myLatch = new CountDownLatch(1);
    // execute runs while this monitor is held, so onJobFinished, which needs the same monitor,
    // cannot release the latch before the latch and job id are stored.
    myJobId = myJobManager.execute(new CopyJob(this));
    return myLatch;
  }

  @NotNull
  private LongList getIssues() {
    return myRowManager.collectIssueIds(mySourceForest.getRows(), new LongArray());
  }

  /**
   * Cancel outcome by state: not in progress marks the process cancelled so later proceed calls do
   * nothing; queued cancels the job; COPY_STRUCTURE is left to finish; other steps except cloning
   * only cancel the progress gauge.
   */
  public CancelResult cancel() {
    CountDownLatch latch;
    long jobId;
    synchronized (this) {
      if (!myStatus.isInProgress()) {
        myCancelled = true;
        return CancelResult.DONT_WORRY;
      }
      // An in-progress status implies that proceed already queued a job and made its latch.
      assert myJobId > 0;
      assert myLatch != null;
      if (myStatus == CopyStatus.QUEUED) {
        myJobManager.cancel(myJobId);
        myProgress.cancel();
        return CancelResult.DONT_WORRY;
      }
      if (myStep == CopyStep.COPY_STRUCTURE) {
        return CancelResult.ALMOST_DONE;
      }
      if (myStep != CopyStep.CLONE_ISSUES) {
        myProgress.cancel();
        return CancelResult.DONT_WORRY;
      }
      // The latch and job id are copied under the lock so the waits below run without it; waiting
      // while holding the monitor would stop onJobFinished from counting the latch down.
      latch = myLatch;
      jobId = myJobId;
    }
    try {
      // The first request goes only through the progress gauge; the job manager cancel is used
      // only if the job has not ended within CANCEL_MAX_WAIT.
      myProgress.cancel();
      if (latch.await(CANCEL_MAX_WAIT, TimeUnit.MILLISECONDS)) return CancelResult.HAVE_CLONES;
      myJobManager.cancel(jobId);
      if (latch.await(CANCEL_MAX_WAIT, TimeUnit.MILLISECONDS)) return CancelResult.HAVE_CLONES;
      // After both waits, any finished or partial cloner result is stored in the state so a
      // partial structure can still be built from the clones made so far.
      synchronized (this) {
        IssueClonerResult clonerResult = getClonerResult(myState);
        myState.clonerResult = clonerResult;
        if (clonerResult != null) return CancelResult.HAVE_CLONES;
      }
    } catch (InterruptedException ignored) {
      // The interrupt flag is restored and the method reports CANNOT_CANCEL.
      Thread.currentThread().interrupt();
    }
    return CancelResult.CANNOT_CANCEL;
  }

  /**
   * Creates a shell copy named as partial when cloning is on, fills it with a forest prepared from
   * the cloner result read under the lock, and returns the new structure id; StructureException is
   * rethrown as a ResultException with result "error".
   */
  public long createPartialStructure() throws ResultException {
    try {
      IssueClonerResult clonerResult;
      synchronized (this) {
        clonerResult = myState.clonerResult;
      }
      Structure copy = copyStructure(myI18n, false);
      ForestCopier forestCopier = getForestCopier();
      ItemForest partialForest = forestCopier.prepare(clonerResult, false).getCopiedItemForest();
      forestCopier.save(copy.getId(), partialForest);
      return copy.getId();
    } catch (StructureException e) {
      throw new ResultException("error", e.getLocalizedMessage());
    }
  }
  
  public ForestCopier getForestCopier() {
    return myForestCopier;
  }

  /**
   * @return id of the source structure or {@code 0} if the source structure is null
   */
  public long getSourceStructureId() {
    return mySourceStructure == null ? 0 : mySourceStructure.getId();
  }

  public synchronized CopyStep getStep() {
    return myStep;
  }

  synchronized void setStep(CopyStep step) {
    myStep = step;
  }

  public synchronized CopyStatus getStatus() {
    return myStatus;
  }

  synchronized void setStatus(CopyStatus status) {
    myStatus = status;
  }

  public synchronized ProgressGauge getProgress() {
    return myProgress;
  }

  public synchronized ProgressSink getProgressSink() {
    return myProgress;
  }

  @Override
  public synchronized List<IssueClonerMessage> getMessages() {
    IssueClonerResult clonerResult = getClonerResult(myState);
    if (clonerResult == null && Iterables.isEmpty(myMessages)) {
      return Collections.emptyList();
    }
    List<IssueClonerMessage> result = clonerResult == null ? new ArrayList<>() : clonerResult.getMessages();
    if (!Iterables.isEmpty(myMessages)) {
      result.addAll(myMessages);
    }
    return result;
  }

  public synchronized long getCopiedStructureId() {
    return myCopiedStructure == null ? 0 : myCopiedStructure.getId();
  }

  public synchronized boolean hasCopySynchronizersErrors() {
    // False when copying synchronizers was off or the source had none; true when at least one
    // source synchronizer could not be installed.
    return myCopiedSynchronizers != null && myCopiedSynchronizers.size() < mySourceSynchronizers.size();
  }

  public synchronized int getCloneErrors() {
    return myForestCopier.getCloneErrors();
  }

  public boolean isCloneIssues() {
    return myCloneIssues;
  }

  public Object getLock() {
    // Returning this lets outside code synchronize on the same monitor that the synchronized
    // methods use.
    return this;
  }

  /**
   * Called when a job ends: state is dropped after a successful structure copy and kept otherwise;
   * the latch is counted down outside the lock.
   */
  void onJobFinished(Structure copiedStructure, CopyStatus status, CopyState state) {
    final CountDownLatch latch;
    synchronized (this) {
      myJobId = 0;
      myCopiedStructure = copiedStructure;
      myStatus = status;
      myState = copiedStructure != null ? null : state;
      latch = myLatch;
    }
    latch.countDown();
  }

  @Override
  public synchronized void addErrorMessage(String message, @Nullable Throwable error) {
    myMessages.add(new IssueClonerMessage(IssueClonerMessage.Severity.ERROR, null, null, message, error));
  }

  Structure copyStructure(I18n i18n, boolean fullCopy) throws StructureException {
    long sourceId = mySourceStructure.getId();
    // The copy is made without a forest; forests are saved separately, as createPartialStructure
    // does through ForestCopier.save.
    Structure copy = myStructureManager.copyStructureWithoutForest(sourceId, myUser, myCopyPermissions);
    copy.setName(getStructureName(i18n, fullCopy));
    if (fullCopy) {
      // The description is copied only for a full copy; a partial copy gets only the name.
      copy.setDescription(mySourceStructure.getDescription());
    }
    copy.saveChanges();
    return copy;
  }

  private String getStructureName(I18n i18n, boolean fullCopy) {
    // The partial-copy name key is used only when cloning issues without a full copy; the source
    // name and the current date are passed as text arguments.
    final String nameKey = myCloneIssues && !fullCopy ? "s.structure.partial-copyof" : "s.structure.copyof";
    return i18n.getText(nameKey, mySourceStructure.getName(), new Date(), null);
  }

  void copyViewSettings(Structure copy) {
    // Only defined view settings are copied; any failure, LinkageError included, is logged and
    // does not stop the copy.
    try {
      final ViewSettings vs = myViewManager.getViewSettings(mySourceStructure.getId());
      if (vs.isDefined()) {
        myViewManager.setViewSettings(copy.getId(), vs);
      }
    } catch (Exception | LinkageError e) {
      log.warn("Error copying view settings from structure #" + mySourceStructure.getId() +
               " to structure #" + copy.getId(), e);
    }
  }

  void copyStructureProperties(Structure copy) {
    try {
      long sourceId = mySourceStructure.getId();
      Set<String> keys = myPropertyService.getAllKeys(sourceId);
      // Each property is copied as a string and keys with null values are skipped; quick
      // transforms are either left out or have their structure ids rewritten.
      for (String key : keys) {
        String value = myPropertyService.getString(sourceId, key, null);
        if (value == null) {
          continue;
        }
        if ("quick-transforms".equals(key)) {
          if (!myCopyQuickTransforms) {
            continue;
          }
          value = replaceStructureIds(value, sourceId, copy.getId());
        }
        myPropertyService.setValue(copy.getId(), key, value);
      }
    } catch (Exception | LinkageError e) {
      log.warn("Error copying structure properties from structure #" + mySourceStructure.getId() +
               " to structure #" + copy.getId(), e);
    }
  }

  private String replaceStructureIds(String value, long oldStructureId, long newStructureId) {
    try {
      // The value is read as a JSON array of transforms; an entry whose key is "group" also holds
      // nested transforms under "transforms", and those ids are rewritten as well.
      JSONArray transformations = new JSONArray(value);
      for (int i = 0; i < transformations.length(); i++) {
        JSONObject transform = transformations.getJSONObject(i);
        replaceStructureId(transform, newStructureId);
        if ("group".equals(transformations.getJSONObject(i).getString("key"))) {
          JSONArray transforms = transform.getJSONArray("transforms");
          for (int j = 0; j < transforms.length(); j++) {
            replaceStructureId(transforms.getJSONObject(j), newStructureId);
          }
        }
      }
      return transformations.toString();
    } catch (JSONException | RuntimeException e) {
      log.warn("Error copying quick transformations from structure #" + oldStructureId + " to structure #" +
               newStructureId, e);
      return value;
    }
  }

  /**
   * Keeps everything after the first hyphen of the quick id and puts the new structure id in
   * front: with new id 42, "17-abc" becomes "42-abc", and an id with no hyphen such as "abc"
   * (indexOf gives -1, substring(0)) also becomes "42-abc".
   */
  private void replaceStructureId(JSONObject transform, long newStructureId) throws JSONException {
    JSONObject quick = transform.getJSONObject("quick");
    String oldId = quick.getString("id");
    int hyphen = oldId.indexOf('-');
    String newId = newStructureId + "-" + oldId.substring(hyphen + 1);
    quick.put("id", newId);
  }

  @Nullable
  private ItemIdentity getDestItemId(RowManager rowManager, long origRowId, LongLongMap rowIdReplacements,
    @Nullable LongLongMap originalToCopiedRowsIds)
  {
    // Maps a source row through up to two maps, first original-to-copied rows when given and then
    // rowIdReplacements; a value of 0 from either map means the row has no copy, and null is
    // returned.
    if (originalToCopiedRowsIds != null) {
      long destRowId = originalToCopiedRowsIds.get(origRowId);
      if (destRowId == 0) {
        // row is not copied
        return null;
      }
      origRowId = destRowId;
    }
    long destRowId = rowIdReplacements.get(origRowId);
    if (destRowId == 0) {
      return null;
    }
    StructureRow row = rowManager.getRow(destRowId);
    return row.getItemId();
  }

  void copyStructureItemProperties(Structure copy, Forest sourceForest,
    @Nullable LongLongMap originalToCopiedRowsIds, LongLongMap rowIdReplacements)
  {
    // Without row replacements nothing is copied, not even properties of the structure itself.
    if (rowIdReplacements == null) return;
    Map<PropertyKey, String> props = myItemPropertyManager.getAllProperties(getSourceStructureId());
    if (!myCopyNotes) {
      // Note properties are removed from a new HashMap, not from the map returned by the manager.
      props = new HashMap<>(props);
      props.keySet().removeIf(k -> Notes.isNoteProperty(k.getPropertyName()));
    }
    if (props.isEmpty()) {
      return;
    }
    // Property sets can contain properties associated with the source structure itself instead of the rows.
    // Transfer the properties that can be transferred
    // and keep them intact if and only if they cannot be transferred.
    RowManager rowManager = myRowManager;
    Map<ItemIdentity, ItemIdentity> originalToCopied = new HashMap<>();
    // source -> copied
    originalToCopied
      .put(CoreIdentities.structure(getSourceStructureId()), CoreIdentities.structure(copy.getId()));
    for (LongIterator i : sourceForest.getRows()) {
      long srcRowId = i.value();
      StructureRow row = rowManager.getRow(srcRowId);
      ItemIdentity sourceId = row.getItemId();
      ItemIdentity copiedItemId = getDestItemId(rowManager, srcRowId, rowIdReplacements, originalToCopiedRowsIds);
      if (copiedItemId != null) {
        originalToCopied.put(sourceId, copiedItemId);
      } else {
        // putIfAbsent keeps an earlier mapping when an item sits in several rows, so one copied
        // occurrence is enough for its properties to follow it to the copy.
        originalToCopied.putIfAbsent(sourceId, null);
      }
    }
    props.forEach((src, value) -> {
      ItemIdentity dstId = originalToCopied.getOrDefault(src.getItemId(), null);
      // properties that cannot be transferred stay on the source item
      if (dstId == null) dstId = src.getItemId();
      PropertyKey dstKey = PropertyKey.create(copy.getId(), dstId, src.getPropertyName());
      myItemPropertyManager.updateProperty(dstKey, value);
    });
  }

  /**
   * Each installed source synchronizer is reinstalled on the copy with the same parameters, owned
   * by mySynchronizersOwner or, when that is null, by the user of the source synchronizer.
   */
  void copySynchronizers(Structure copy) {
    if (!myCopySynchronizers) {
      return;
    }
    long copyId = copy.getId();
    List<SyncInstance> sourceSynchronizers = mySyncManager.getInstalledSynchronizersForStructure(
      mySourceStructure.getId());
    if (sourceSynchronizers.isEmpty()) {
      return;
    }
    mySourceSynchronizers.addAll(sourceSynchronizers);
    myCopiedSynchronizers = new ArrayList<>();
    for (SyncInstance sourceSynchronizer : sourceSynchronizers) {
      StructureSynchronizer synchronizer = sourceSynchronizer.getSynchronizer();
      long sourceId = sourceSynchronizer.getId();
      // Synchronizers that cannot be loaded and installs that fail are logged and skipped, so the
      // copied list comes out shorter than the source list.
      if (synchronizer == null) {
        log.warn("Cannot load synchronizer {} for copying. Probably module of the synchronizer has been disabled.",
          sourceId);
        continue;
      }
      ApplicationUser user =
        mySynchronizersOwner == null ? JiraUsers.byKey(sourceSynchronizer.getUserKey()) : mySynchronizersOwner;
      try {
        SyncInstance copiedSynchronizer = mySyncManager.installSynchronizer(synchronizer, copyId,
          sourceSynchronizer.getParameters(), user);
        myCopiedSynchronizers.add(copiedSynchronizer);
      } catch (StructureSynchronizerException e) {
        log.warn("Cannot copy synchronizer " + sourceId, e);
      }
    }
  }

  /**
   * Adjustments are mapped through an AdjustmentCopier built from the copier and cloner results
   * and the copy's latest skeleton forest; those mapped to null are dropped and the rest are
   * applied in one applyChanges call.
   */
  void copyManualAdjustments(@NotNull Structure copy, @NotNull ForestCopierResult copierResult,
    @Nullable IssueClonerResult clonerResult)
  {
    if (!myCopyManualAdjustments) {
      return;
    }
    try {
      long sourceId = mySourceStructure.getId();
      ManualAdjustments adjustments = myManualAdjustmentService.getAdjustments(sourceId);
      if (adjustments == null) {
        return;
      }
      // The copy's current forest is read here, so the result depends on what has already been
      // saved to the copy.
      AdjustmentCopier copier = new AdjustmentCopier(copy.getId(), clonerResult, copierResult, myForestService
        .getForestSource(ForestSpec.skeleton(copy.getId())).getLatest().getForest(), myExtensionService.getStructureItemTypes());
      List<AdjustmentChange> changes = adjustments.getAdjustments().stream()
        .map(copier::copy).filter(Objects::nonNull).map(AdjustmentChange::add).collect(Collectors.toList());
      myManualAdjustmentService.applyChanges(copy.getId(), changes);
    } catch (Exception | LinkageError e) {
      log.warn("Error copying manual adjustments from structure #" + mySourceStructure.getId() +
               " to structure #" + copy.getId(), e);
    }
  }

  /**
   * A finished cloner result is preferred over the result held by an in-progress cloner state;
   * null state gives null.
   */
  static IssueClonerResult getClonerResult(CopyState state) {
    if (state != null) {
      if (state.clonerResult != null) {
        return state.clonerResult;
      } else if (state.clonerState != null) {
        return state.clonerState.getResult();
      }
    }
    return null;
  }

  public CopyState getState() {
    return myState;
  }

  @NotNull
  public ApplicationUser getUser() {
    return myUser;
  }

  public I18n getI18n() {
    return myI18n;
  }

  public IssueCloner getIssueCloner() {
    return myIssueCloner;
  }
}
