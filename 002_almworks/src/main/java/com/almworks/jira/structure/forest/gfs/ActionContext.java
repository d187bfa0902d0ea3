/*
 * Runs one forest action (add, copy, move or remove) through the generator drivers that touch the
 * target position and the moved rows' provenance. For each affected row it decides which drivers
 * handle, block or yield, applies the chosen drivers' effects, and records them as an undoable
 * effect batch. It also maps row ids that regeneration replaced to their new ids. The entry points
 * are apply (for new actions) and applyUndoRedo (for recorded batches); both share the callback
 * fields that drivers write through block, yield, effect and handle. myTopFrame, set only inside
 * withFrame, decides which forest source, forests and per-driver parameters every query sees, so
 * driver calls must be wrapped in it.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongIterator;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableIntObjMap;
import com.almworks.integers.WritableLongListIterator;
import com.almworks.integers.func.LongToLong;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.auth.AuthContext;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effectbatch.EffectBatch;
import com.almworks.jira.structure.api.effectbatch.EffectPair;
import com.almworks.jira.structure.api.effectbatch.EffectState;
import com.almworks.jira.structure.api.effectbatch.RowsToReplace;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.AppliedEffect;
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch;
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatchImpl;
import com.almworks.jira.structure.api.forest.action.EffectProblem;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.action.InteractionParameter;
import com.almworks.jira.structure.api.forest.action.InteractionParameterValue;
import com.almworks.jira.structure.api.forest.action.StructureInteractionException;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.extension.generator.filter.InserterExtenderDuplicateFilter;
import com.almworks.jira.structure.extension.generator.sorter.manual.ManualSorterDriver;
import com.almworks.jira.structure.forest.ActionSanityCheck;
import com.almworks.jira.structure.forest.action.ActionResults;
import com.almworks.jira.structure.forest.action.AppliedEffectImpl;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.forest.action.GeneratorAction;
import com.almworks.jira.structure.forest.action.Outcome;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentTransientData;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjuster;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the callback context handed to drivers and as the visitor that dispatches each
 * ForestAction kind. One instance carries state across a single apply or applyUndoRedo call, so it
 * is meant for one request only.
 */
class ActionContext extends AbstractContext implements GeneratorDriver.ActionContext, ForestAction.Visitor {
  /**
   * Confirmation threshold: once an action affects two or more rows through an item-based driver,
   * the user is asked to confirm unless "0:Confirm" is set.
   */
  private static final int CONFIRMATION_LIMIT = 2;
  @NotNull private final GeneratingForestSource myGfs;
  /**
   * Request parameters. Keys prefixed "<driverRowId>:" belong to one driver, keys prefixed "0:"
   * are global choices such as "0:PrimaryGenerator" and "0:Confirm", and "dryRun" stops before any
   * effect runs.
   */
  @NotNull private final Map<String, Object> myParameters;
  /**
   * Lazily built view of per-driver parameters. The first get with a Long key copies every
   * myParameters entry whose key starts with "<id>:" into an immutable map with the prefix
   * stripped, and caches it. For example, "42:Act"→true is stored as "Act"→true under 42. Later
   * gets return the cached map, and non-Long keys get a plain lookup.
   */
  @NotNull private final Map<Long, Map<String, Object>> myPerDriverParameters = new HashMap<Long, Map<String, Object>>() {
    @Override
    public Map<String, Object> get(final Object key) {
      if (key instanceof Long && !containsKey(key)) {
        String prefix = key + ":";
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        myParameters.forEach((k, v) -> {
          if (k.startsWith(prefix)) {
            builder.put(k.substring(prefix.length()), v);
          }
        });
        put((Long)key, builder.build());
      }
      return super.get(key);
    }
  };
  /**
   * Frame of the driver currently being consulted. When null, queries go to myGfs itself;
   * otherwise they go to the frame's source and its snapshot forests.
   */
  @Nullable private DriverFrame myTopFrame;
  /**
   * Set only while evaluateOption runs a driver, so drivers can tell which of their options they
   * are handling.
   */
  @Nullable private GeneratorDriver.ActionOption myActionOption;
  /**
   * Result written by the driver callbacks. It is reset to NONE before each driver call and before
   * each replayed effect, so it always reflects only the latest call.
   */
  @Nullable private Outcome myOutcome;
  @Nullable private String myOutcomeExplanation;
  @NotNull private final List<Effects> myEffects = new ArrayList<Effects>();
  /**
   * Set by yield and cleared by block and effect, so it only survives when yielding was the
   * driver's first decision.
   */
  private boolean myYield;
  /**
   * Runnable registered through effect(String, RunnableE) while an ActionEffect is being applied.
   * It is read and cleared around each apply, so it always belongs to the effect just applied.
   */
  @Nullable private RunnableE<? extends StructureException> myImmediateEffect;
  @Nullable private String myEffectExplanation;
  /**
   * Root and row counts of the current action, read by checkConfirmation to decide whether a
   * prompt is needed.
   */
  private int myAffectedRoots;
  private int myAffectedRows;
  /**
   * Row id of the top-level driver whose primary option won in resolveConflict. It is used as the
   * generator that replacement rows must come from.
   */
  private Long myReplacingGeneratorId = null;
  /**
   * Accumulated map from old row ids to the ids regeneration gave them. It stays null until some
   * replacement is found and is returned in the action result.
   */
  private LongLongHppcOpenHashMap myRowIdReplacements = null;
  @NotNull private final List<AppliedEffectBatch> myAppliedEffects = new ArrayList<AppliedEffectBatch>();
  /**
   * Insertion-ordered set, so problems are reported in the order they arose and repeated identical
   * problems appear once.
   */
  @NotNull private final Set<EffectProblem> myEffectProblems = new LinkedHashSet<EffectProblem>(0);
  /**
   * Effects produced while regenerating the forest after an action. They are collected through
   * GenerationParameters and appended to the recorded batch.
   */
  @NotNull private final List<Effects> myExtraEffects = new ArrayList<Effects>();
  @NotNull private List<GeneratorAction> myGeneratorActions = new ArrayList<GeneratorAction>();
  /**
   * Non-null only during evaluateOptions, so generateFragmentUsingExtenders can see which frames
   * take part in the current action.
   */
  @Nullable private List<DriverFrame> myDriverFrames;

  ActionContext(GeneratingForestSource gfs, Map<String, Object> parameters) {
    super(new RowStore.RowManagerBacked(gfs.myRowManager), gfs.myPermissionsCache, gfs.myRowCacheParameters);
    myGfs = gfs;
    // A null parameter map becomes an empty immutable map, so lookups elsewhere need no null
    // checks.
    myParameters = parameters == null ? Collections.<String, Object>emptyMap() : parameters;
  }

  @Override
  public void putObject(@Nullable final Object key, @Nullable final Object value) {
    // Scopes the stored object to the current driver's row id (0 outside any frame), so drivers
    // consulted in turn do not see each other's objects.
    putObject(topGenId(), key, value);
  }

  @Nullable
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getObject(@Nullable final Object key) {
    // An AuthContext request gets special handling. When the top source is a
    // GeneratingForestSource, the generating user is wrapped with a flag that is true for
    // non-producer drivers; outside any frame the driver counts as a producer. If getting the user
    // throws, or the source is of another kind, the current context is returned instead.
    if (AuthContext.class.equals(key)) {
      boolean producer = myTopFrame == null || myTopFrame.driver.isProducer();
      if (topGfs() instanceof GeneratingForestSource) {
        GeneratingForestSource gfs = (GeneratingForestSource)topGfs();
        try {
          return (T)(new GfsAuthContext(gfs.getGeneratingUser(), !producer));
        } catch (StructureException ignored) {}
      }
      return (T)AuthContext.CURRENT;
    } else {
      return (T)getObject(topGenId(), key);
    }
  }

  @Nullable
  @Override
  public ItemForest generateFragmentUsingExtenders(@NotNull final ItemForest forest) {
    // Only takes effect while options are being evaluated. It then uses the extender drivers
    // attached along the target path (involvedAfter) to generate the fragment; with no such
    // drivers, or outside evaluation, the fragment comes back unchanged.
    if (myDriverFrames != null) {
      List<GeneratorDriver> drivers = myDriverFrames.stream().filter(f -> f.involvedAfter).map(f -> f.driver).filter(
        d -> d instanceof ExtenderDriver).collect(Collectors.toList());
      if (!drivers.isEmpty())
        return myGfs.generateFragmentUsing(forest, drivers);
    }
    return forest;
  }

  @NotNull
  public ActionResult apply(@NotNull ForestAction action) throws StructureException {
    // The sanity check visits first, so a malformed action fails before any driver is consulted.
    // The second visit dispatches to the visit overloads, which fill the fields the result is
    // built from. In a dry run nothing is recorded, so the applied effects list stays empty.
    action.accept(new ActionSanityCheck(currentForest(), myParameters));
    action.accept(this);
    return ActionResults.success(myRowIdReplacements, myAppliedEffects, new ArrayList<>(myEffectProblems), myGeneratorActions);
  }

  @NotNull
  public ActionResult applyUndoRedo(List<Pair<Long, EffectBatch>> batches, boolean undo) {
    myAppliedEffects.clear();
    for (Pair<Long, EffectBatch> batchPair : reverseIf(batches, undo)) {
      long batchId = batchPair.first();
      EffectBatch batch = batchPair.second();
      synchronized (batch) {
        // A batch already in the requested state is skipped: undo of an UNDONE batch, or redo of
        // any batch that is not UNDONE. It still adds an empty entry so the result lines up
        // one-to-one with the batches.
        if (undo == (batch.state == EffectState.UNDONE)) {
          myAppliedEffects.add(new AppliedEffectBatchImpl(batchId, Collections.<AppliedEffect>emptyList()));
          continue;
        }
        myEffects.clear();
        for (EffectPair pair : reverseIf(batch.effects, undo)) {
          // A missing side of a pair falls back to EmptyEffect. The callback fields are cleared
          // first because effect.apply reports through block and effect(String, RunnableE).
          ActionEffect effect = StructureUtil.nnv(undo ? pair.inverse : pair.effect, EmptyEffect.INSTANCE);
          myOutcome = Outcome.NONE;
          myOutcomeExplanation = null;
          myImmediateEffect = null;
          myEffectExplanation = null;
          effect.apply(this);
          // A blocked effect becomes a problem and is not run. An effect that registered no
          // runnable is dropped silently.
          if (myOutcome == Outcome.BLOCKED)
            myEffectProblems.add(new EffectProblemImpl(pair.generatorRowId, myOutcomeExplanation));
          else if (myImmediateEffect != null)
            myEffects.add(new Effects(pair, myImmediateEffect, myEffectExplanation));
        }
        // Runnables start only after every effect in the batch has been evaluated. Any failure is
        // afterwards read from each Effects' exception field.
        myEffects.forEach(Effects::runImmediate);
        RowsToReplace replaceSpec = null;
        List<Pair<StructureRow, ItemForest>> rowsToReplace = null;
        RowsToReplace replaceToApply = undo ? batch.undoReplace : batch.redoReplace;
        // Row restoration is attempted only if the batch was recorded on the same forest spec and
        // the transformed forest's version signature still equals the recorded one. Otherwise
        // rowsToReplace stays null and the call below only regenerates.
        if (replaceToApply != null && myGfs.myForestSpec.equals(batch.spec) &&
          myGfs.accessTransformedVersionedForest().getVersion().getSignature() == batch.version.getSignature())
        {
          replaceSpec = replaceToApply;
          rowsToReplace = new ArrayList<>();
          // Each recorded forest is keyed by the parent row it goes under. It is wrapped so its
          // rows resolve through this context.
          for (LongObjIterator<Forest> it : replaceToApply.forests)
            rowsToReplace.add(Pair.of(getRow(it.left()), new ContextBackedItemForest(it.right(), this)));
        }
        // The RowsToReplace spec itself is passed as the LongToLong that yields, per row, the
        // generator a replacement must come from.
        LongLongHppcOpenHashMap replacements =
          collectRowIdReplacements(rowsToReplace, replaceSpec, batch.movedRows, null);
        // The new ids are stored on the side just applied, and the opposite side is renamed to
        // match. Example: redo holds {5→9} and undo now replaces 9 with 12. Then update is {5→12},
        // and redo's forests and keys turn 5 into 12, giving {12→9}.
        if (replacements != null) {
          addRowIdReplacements(replacements);
          replaceToApply.replacements = replacements;
          replaceToApply = undo ? batch.redoReplace : batch.undoReplace;
          if (replaceToApply != null) {
            LongLongHppcOpenHashMap update = new LongLongHppcOpenHashMap(replaceToApply.replacements.size());
            for (LongLongIterator it : replaceToApply.replacements) {
              if (replacements.containsKey(it.right())) {
                long newId = replacements.lget();
                // Entries whose new id equals their own key need no renaming and are left out of
                // update.
                if (newId != it.left())
                  update.put(it.left(), newId);
              }
            }
            if (!update.isEmpty()) {
              replaceToApply.forests = replaceRows(replaceToApply.forests, update);
              replaceToApply.replacements = replaceKeys(replaceToApply.replacements, update);
              replaceToApply.replacingGenerators = replaceKeys(replaceToApply.replacingGenerators, update);
            }
          }
        }
        // Effects whose runnable threw are reported as problems rather than as applied. During
        // undo the list was built backwards, so reverseIf restores the recorded order.
        List<AppliedEffect> applied = new ArrayList<AppliedEffect>(myEffects.size());
        for (Effects effects : myEffects) {
          if (effects.exception == null)
            applied.add(new AppliedEffectImpl(effects.pair.generatorRowId, effects.pair.external,
              effects.explanation, true));
          else
            myEffectProblems.add(new EffectProblemImpl(effects.pair.generatorRowId,
              effects.exception.getLocalizedMessage()));
        }
        myAppliedEffects.add(new AppliedEffectBatchImpl(batchId, reverseIf(applied, undo)));
        batch.state = undo ? EffectState.UNDONE : EffectState.APPLIED;
        batch.timestamp = System.nanoTime();
      }
    }
    // The batch list and problem list are reversed back for undo, so callers see them in recorded
    // order. An undo or redo reports no generator actions.
    return ActionResults.success(myRowIdReplacements, reverseIf(myAppliedEffects, undo),
      reverseIf(new ArrayList<>(myEffectProblems), undo), Collections.emptyList());
  }

  /**
   * Lists.reverse returns a reversed view, not a copy, so the underlying list must not be changed
   * while the view is in use.
   */
  private <T> List<T> reverseIf(List<T> list, boolean reverse) {
    return reverse ? Lists.reverse(list) : list;
  }

  public void visit(@NotNull ForestAction.Add add) throws StructureException {
    // The fragment's first row is only used to tag errors and prompts, so the fragment must not be
    // empty.
    long rowId = add.getFragment().getForest().getRow(0);
    checkUnderIsNotAutomation(add.getUnder(), rowId);
    myAffectedRoots = add.getFragment().getForest().getRoots().size();
    myAffectedRows = add.getFragment().getForest().size();
    final DomainAction.Add action = DomainAction.add(ImmutableItemForest.copy(add.getFragment()),
      PositionImpl.position(getRow(add.getUnder()), getRow(add.getAfter()), getRow(add.getBefore())));
    // The pipeline is run, confirmation and errors are checked, and only then are effects applied.
    // Either check may throw, which leaves the forest untouched; a dry run stops after the checks,
    // with myGeneratorActions filled in.
    List<DriverFrame> frames = updatePipeline(action);
    checkConfirmation(frames, rowId);
    checkForErrors(frames, rowId);
    myGeneratorActions = toGeneratorActions(frames);
    if (!isDryRun()) {
      applyEffects(frames);
      // New rows under the target parent are matched against rows of the generator that won the
      // conflict. No rows count as moved, and recordEffects gets no replacement forest, so undo
      // restores no rows.
      LongLongHppcOpenHashMap replacements =
        collectRowIdReplacements(action.getFragment(), action.getPositionTo().getUnder(),
          returnConst(myReplacingGeneratorId), LongList.EMPTY);
      addRowIdReplacements(replacements);
      recordEffects(LongList.EMPTY, null, 0, 0, null, frames);
    }
  }

  @NotNull
  private List<GeneratorAction> toGeneratorActions(@NotNull List<DriverFrame> frames) {
    return Lists.transform(frames, frame -> GeneratorAction.of(
          frame.driver.getRowId(),
          getDriverChar(frame),
          getActionChar(frame),
          frame.chosen.outcome));
  }

  public void visit(@NotNull ForestAction.Copy copy) throws StructureException {
    // Same flow as add, except the copy action also carries, for each fragment row, the row it was
    // copied from.
    checkUnderIsNotAutomation(copy.getUnder(), copy.getFragment().getForest().getRow(0));
    myAffectedRoots = copy.getFragment().getForest().getRoots().size();
    myAffectedRows = copy.getFragment().getForest().size();
    final ImmutableItemForest fragment = ImmutableItemForest.copy(copy.getFragment());
    final DomainAction.Copy action = DomainAction.copy(fragment,
      PositionImpl.position(getRow(copy.getUnder()), getRow(copy.getAfter()), getRow(copy.getBefore())),
      originalRows(fragment, copy.getOriginalRows()));
    long rowId = copy.getFragment().getForest().getRow(0);
    List<DriverFrame> frames = updatePipeline(action);
    checkConfirmation(frames, rowId);
    checkForErrors(frames, rowId);
    myGeneratorActions = toGeneratorActions(frames);
    if (!isDryRun()) {
      applyEffects(frames);
      LongLongHppcOpenHashMap replacements =
        collectRowIdReplacements(action.getFragment(), action.getPositionTo().getUnder(),
          returnConst(myReplacingGeneratorId), LongList.EMPTY);
      // Copied rows that regeneration did not replace are mapped back to the rows they were copied
      // from, as long as those rows are still in the forest.
      replacements = collectOriginalRowIdsAsReplacements(replacements, action.getFragment(), copy.getOriginalRows());
      addRowIdReplacements(replacements);
      recordEffects(LongList.EMPTY, null, 0, 0, null, frames);
    }
  }

  public void visit(@NotNull ForestAction.Move move) throws StructureException {
    LongList rowIds = move.getRowIds();
    // Rows made redundant by a selected generator, and copies of rows already selected, are
    // dropped first. The first remaining row then tags errors, so at least one must remain.
    rowIds = removeRowsCreatedByGenerators(rowIds);
    rowIds = removeCopiesOfRows(rowIds);
    checkUnderIsNotAutomation(move.getUnder(), rowIds.get(0));
    myAffectedRoots = rowIds.size();
    myAffectedRows = 0;
    myGeneratorActions.clear();
    // First pass: one action per row, built only to run confirmation and error checks for every
    // row before anything changes.
    List<DomainAction.Move> actions = new ArrayList<>(myAffectedRoots);
    for (LongIterator it : rowIds) {
      long rowId = it.value();
      ItemForest subtree = rowSubtree(rowId);
      myAffectedRows += subtree.getForest().size();
      actions.add(DomainAction.move(getRow(rowId), subtree, unadjustedPosition(rowId), currentPosition(rowId),
        PositionImpl.position(getRow(move.getUnder()), getRow(move.getAfter()), getRow(move.getBefore()))));
    }
    List<DriverFrame> allFrames = checkConfirmationAndErrors(actions);
    // When every row is handled by the same skeleton updater, the whole selection moves as one
    // operation and one batch.
    if (actions.size() > 1 && isHandledBySingleSkeleton(allFrames)) {
      singleSkeletonMove(rowIds, actions, allFrames);
      return;
    }
    // Rows are otherwise moved one at a time, so the number of manual adjustments over all rows is
    // capped first.
    if (actions.size() > 1) {
      checkTooManyManualAdjustments(allFrames, rowIds.get(0));
    }
    // Second pass: each row's pipeline is evaluated again against the forest as left by the rows
    // moved before it.
    long after = move.getAfter();
    for (LongIterator it : rowIds) {
      long rowId = it.value();
      DomainAction.Move action = DomainAction.move(getRow(rowId), rowSubtree(rowId), unadjustedPosition(rowId),
        currentPosition(rowId),
        PositionImpl.position(getRow(move.getUnder()), getRow(after), getRow(move.getBefore())));
      List<DriverFrame> frames = updatePipeline(action);
      checkConfirmation(frames, rowId);
      checkForErrors(frames, rowId);
      myGeneratorActions.addAll(toGeneratorActions(frames));
      if (!isDryRun()) {
        applyEffects(frames);
        LongIterable movedRows = LongArray.create(rowId);
        LongLongHppcOpenHashMap replacements =
          collectRowIdReplacements(action.getFragment(), action.getPositionTo().getUnder(),
            returnConst(myReplacingGeneratorId), movedRows);
        addRowIdReplacements(replacements);
        recordEffects(movedRows, action.getFragment(), action.getPositionTo().getUnder().getRowId(),
          action.getPositionFrom().getUnder().getRowId(), replacements, frames);
        // The next row goes after the one just moved, under its new id if it has one. Example:
        // moving 7 and 8 after 3 puts 7 after 3; if 7 became 15, then 8 goes after 15.
        after = getReplacementIfPresent(rowId);
      }
    }
  }

  /**
   * True only when every frame is a skeleton updater frame with the same driver row id as the
   * first frame. The list must not be empty.
   */
  private boolean isHandledBySingleSkeleton(List<DriverFrame> allFrames) {
    assert !allFrames.isEmpty();
    long firstId = allFrames.get(0).driver.getRowId();
    return allFrames.stream().allMatch(f -> isSkeleton(f) && f.driver.getRowId() == firstId);
  }

  private boolean isSkeleton(DriverFrame frame) {
    // The assertions hold because checkConfirmationAndErrors has already thrown for any frame
    // whose chosen option was not handled.
    assert frame.chosen != null : frame;
    assert frame.chosen.outcome == Outcome.HANDLED : frame;
    return frame.driver instanceof SkeletonUpdater;
  }

  /**
   * Each frame's chosen action holds one moved row, and the first frame's target position is used
   * for all of them. myEffects is cleared before the updater is applied inside its frame, so only
   * effects registered during that call become the frame's effects.
   */
  private void singleSkeletonMove(LongList rowIds, List<DomainAction.Move> actions, List<DriverFrame> allFrames) {
    DriverFrame frame = allFrames.get(0);
    List<DriverFrame> frames = Collections.singletonList(frame);
    myGeneratorActions.addAll(toGeneratorActions(frames));
    if (!isDryRun()) {
      final LongArray movedRows = new LongArray(allFrames.stream()
        .mapToLong(f -> f.chosen.action.getRow().getRowId()).toArray());
      StructurePosition pos = frame.chosen.action.getPositionTo();
      assert pos != null;
      final long under = pos.getUnder().getRowId();
      final long after = pos.getAfter().getRowId();
      final long before = pos.getBefore().getRowId();
      final SkeletonUpdater ssd = (SkeletonUpdater) frame.driver;
      myEffects.clear();
      withFrame(frame, () -> {
        ssd.apply(new ForestAction.Move(movedRows, under, after, before), this);
        return null;
      });
      frame.chosen.effects = myEffects;
      applyEffects(frames);
      LongArray rows = new LongArray();
      IntArray depths = new IntArray();
      LongObjHppcOpenHashMap<DomainAction.Move> undoActions = new LongObjHppcOpenHashMap<>(actions.size());
      LongOpenHashSet rowsSeen = new LongOpenHashSet();
      // Builds one combined fragment of the moved subtrees in action order. An action that shares
      // any row with a subtree already taken is skipped, so no row is listed twice.
      actions.forEach(action -> {
        Forest actionForest = action.getFragment().getForest();
        if (!rowsSeen.containsAny(actionForest.getRows())) {
          rows.addAll(actionForest.getRows());
          depths.addAll(actionForest.getDepths());
          undoActions.put(action.getRow().getRowId(), action);
          rowsSeen.addAll(actionForest.getRows());
        }
      });
      ItemForest fragment = new ContextBackedItemForest(new ArrayForest(rows, depths, true), this);
      LongObjHppcOpenHashMap<Forest> undoRowsToReplace = new LongObjHppcOpenHashMap<>();
      // Walks the current forest order and groups the moved subtrees by their old parent. The
      // first subtree for a parent is stored, and later ones are appended to it, so undo can put
      // each group back under its parent.
      for (LongIterator it : currentForest().getRows()) {
        if (undoActions.containsKey(it.value())) {
          DomainAction.Move a = undoActions.lget();
          Forest forest = a.getFragment().getForest();
          long underFrom = a.getPositionFrom().getUnder().getRowId();
          if (undoRowsToReplace.containsKey(underFrom))
            ((ArrayForest) undoRowsToReplace.lget()).append(forest);
          else
            undoRowsToReplace.put(underFrom, forest);
        }
      }
      LongLongHppcOpenHashMap replacements =
        collectRowIdReplacements(fragment, actions.get(0).getPositionTo().getUnder(),
          returnConst(myReplacingGeneratorId), rowIds);
      addRowIdReplacements(replacements);
      recordEffects(rowIds, fragment, actions.get(0).getPositionTo().getUnder().getRowId(),
        undoRowsToReplace, replacements, frames);
    }
  }

  /**
   * Counts manual-adjuster frames across all rows' frames and fails the whole action if the count
   * exceeds the configured maximum. Example: with a limit of 1, three rows that each need an
   * adjustment give 3 > 1 and an error on the first row.
   */
  private void checkTooManyManualAdjustments(List<DriverFrame> allFrames, long rowId) throws StructureException {
    assert !allFrames.isEmpty();
    long count = allFrames.stream().filter(this::isManualAdjuster).count();
    if (count > myGfs.myMaxAdjustmentsPerAction) {
      throw StructureErrors.FOREST_SOURCE_ACTION_FAILED.forRow(rowId)
        .withMessage(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.too-many-adjustments-per-action",
          myGfs.myMaxAdjustmentsPerAction));
    }
  }

  private boolean isManualAdjuster(DriverFrame frame) {
    assert frame.chosen != null : frame;
    assert frame.chosen.outcome == Outcome.HANDLED : frame;
    return frame.driver instanceof ManualAdjuster;
  }

  private long getReplacementIfPresent(long rowId) {
    // Gives the row's replacement id if one was recorded, else the id itself.
    return myRowIdReplacements == null || !myRowIdReplacements.containsKey(rowId) ? rowId : myRowIdReplacements.lget();
  }

  public void visit(@NotNull ForestAction.Remove remove) throws StructureException {
    LongList rowIds = remove.getRowIds();
    rowIds = removeRowsCreatedByGenerators(rowIds);
    rowIds = removeCopiesOfRows(rowIds);
    myAffectedRoots = rowIds.size();
    // For removal, both counts are the number of selected roots; subtree sizes are not added.
    myAffectedRows = rowIds.size();
    myGeneratorActions.clear();
    List<DomainAction> actions = new ArrayList<>(myAffectedRoots);
    for (LongIterator it : rowIds) {
      long rowId = it.value();
      actions.add(DomainAction.remove(getRow(rowId), rowSubtree(rowId), unadjustedPosition(rowId), currentPosition(rowId)));
    }
    List<DriverFrame> allFrames = checkConfirmationAndErrors(actions);
    if (actions.size() > 1 && isHandledBySingleSkeleton(allFrames)) {
      singleSkeletonRemove(allFrames);
      return;
    }
    if (actions.size() > 1) {
      checkTooManyManualAdjustments(allFrames, rowIds.get(0));
    }
    for (LongIterator it : rowIds) {
      long rowId = it.value();
      DomainAction action = DomainAction.remove(getRow(rowId), rowSubtree(rowId), unadjustedPosition(rowId), currentPosition(rowId));
      List<DriverFrame> frames = updatePipeline(action);
      checkConfirmation(frames, action.getRow().getRowId());
      checkForErrors(frames, action.getRow().getRowId());
      myGeneratorActions.addAll(toGeneratorActions(frames));
      if (!isDryRun()) {
        applyEffects(frames);
        // After each removed row, myGfs is brought up to date from its current version before the
        // next row is evaluated. No row replacement is tracked for removals.
        myGfs.getUpdate(myGfs.accessTransformedVersionedForest().getVersion());
        recordEffects(LongList.EMPTY, null, 0, 0, null, frames);
      }
    }
  }

  /**
   * Removal counterpart of singleSkeletonMove. All frames' rows are passed to the single skeleton
   * updater as one Remove, and its effects are recorded as one batch.
   */
  private void singleSkeletonRemove(List<DriverFrame> allFrames) {
    DriverFrame frame = allFrames.get(0);
    List<DriverFrame> frames = Collections.singletonList(frame);
    myGeneratorActions.addAll(toGeneratorActions(frames));
    if (!isDryRun()) {
      final LongArray rows = new LongArray(allFrames.stream()
        .mapToLong(f -> f.chosen.action.getRow().getRowId()).toArray());
      final SkeletonUpdater ssd = (SkeletonUpdater) frame.driver;
      myEffects.clear();
      withFrame(frame, () -> {
        ssd.apply(new ForestAction.Remove(rows), this);
        return null;
      });
      frame.chosen.effects = myEffects;
      applyEffects(frames);
      myGfs.getUpdate(myGfs.accessTransformedVersionedForest().getVersion());
      recordEffects(LongList.EMPTY, null, 0, 0, null, frames);
    }
  }

  private void checkUnderIsNotAutomation(long under, long rowId) throws StructureException {
    // The target parent may not be a generator or effector row. Top-level targets (0) and negative
    // ids are not checked; rowId only tags the error.
    if (under > 0) {
      ItemIdentity underItem = getRow(under).getItemId();
      if (CoreIdentities.isGenerator(underItem)) {
        throw StructureErrors.INVALID_PARAMETER.forRow(rowId)
          .withLocalizedMessage("s.ext.gen.block.under-generator");
      } else if (CoreIdentities.isEffector(underItem)) {
        throw StructureErrors.INVALID_PARAMETER.forRow(rowId)
          .withLocalizedMessage("s.ext.eff.block.under-effector");
      }
    }
  }

  /**
   * If any selected row is a generator, that row and every row on its copy chain (followed via
   * original ids until 0) are collected. Other selected rows whose own chain has a creator among
   * them are then dropped. Example: selecting generator 10 and row 20 created by 10 leaves [10].
   * With no generator selected, the input comes back unchanged.
   */
  private LongList removeRowsCreatedByGenerators(LongList rowIds) {
    LongOpenHashSet genRowIds = null;
    for (LongIterator it : rowIds) {
      long rowId = it.value();
      if (CoreIdentities.isGenerator(getRow(rowId).getItemId())) {
        if (genRowIds == null)
          genRowIds = new LongOpenHashSet();
        for (; rowId != 0; rowId = TransientRow.getOriginalId(getRow(rowId))) {
          genRowIds.add(rowId);
        }
      }
    }
    if (genRowIds == null)
      return rowIds;
    LongArray result = new LongArray();
    next: for (LongIterator it : rowIds) {
      long rowId = it.value();
      if (genRowIds.contains(rowId)) {
        result.add(rowId);
      } else {
        for (; rowId != 0; rowId = TransientRow.getOriginalId(getRow(rowId))) {
          if (genRowIds.contains(TransientRow.getCreatorId(getRow(rowId)))) {
            continue next;
          }
        }
        result.add(it.value());
      }
    }
    return result;
  }

  /**
   * A row is dropped if it, or any row on its copy chain, was already seen through an earlier
   * selected row; include reports false for an id already in the set. Example: with [5, 9] where 9
   * was copied from 5, 5 is kept and 9 is dropped; with [9, 5], 9 is kept. Order therefore decides
   * which one survives.
   */
  private LongList removeCopiesOfRows(LongList rowIds) {
    if (rowIds.size() == 1)
      return rowIds;
    LongOpenHashSet allRowIds = LongOpenHashSet.createForAdd(rowIds.size());
    LongArray result = new LongArray(rowIds.size());
    next: for (LongIterator it : rowIds) {
      for (long rowId = it.value(); rowId != 0; rowId = TransientRow.getOriginalId(getRow(rowId))) {
        if (!allRowIds.include(rowId))
          continue next;
      }
      result.add(it.value());
    }
    return result;
  }

  private LongObjMap<StructureRow> originalRows(ItemForest fragment, LongLongMap originalRowIds) {
    // Maps every fragment row to the row it was copied from. The assertion requires both to show
    // the same item.
    LongObjHppcOpenHashMap<StructureRow> result = LongObjHppcOpenHashMap.createForAdd(originalRowIds.size());
    for (LongIterator it : fragment.getForest().getRows()) {
      StructureRow row = fragment.getRow(it.value());
      StructureRow original = getRow(originalRowIds.get(it.value()));
      assert row.getItemId().equals(original.getItemId()) : row + " != " + original;
      result.put(it.value(), original);
    }
    return result;
  }

  private ItemForest rowSubtree(long rowId) {
    // Subtree taken from the current frame's forest, wrapped so its rows resolve through this
    // context.
    return new ContextBackedItemForest(currentForest().subtree(rowId), this);
  }

  @NotNull
  @Override
  public StructurePosition currentPosition(long rowId) {
    return getPosition(rowId, currentForest());
  }

  @NotNull
  @Override
  public StructurePosition unadjustedPosition(long rowId) {
    // Rows absent from the unadjusted forest get POS_ZERO. Manually added rows exist only in the
    // current forest, so for them the current position is used instead.
    StructurePosition pos = getPosition(rowId, unadjustedForest());
    if (pos == PositionImpl.POS_ZERO && isManuallyAddedRow(getRow(rowId)))
      return currentPosition(rowId);
    return pos;
  }

  @NotNull
  private StructurePosition getPosition(long rowId, Forest forest) {
    int index = forest.indexOf(rowId);
    if (index < 0)
      return PositionImpl.POS_ZERO;
    int parentIndex = forest.getParentIndex(index);
    LongList siblings = parentIndex < 0 ? forest.getRoots() : forest.getChildrenAtIndex(parentIndex);
    index = siblings.indexOf(rowId);
    return PositionImpl.position(getRow(parentIndex < 0 ? 0 : forest.getRow(parentIndex)),
      getRow(index > 0 ? siblings.get(index - 1) : 0),
      getRow(index < siblings.size() - 1 ? siblings.get(index + 1) : 0));
  }

  @NotNull
  private List<DriverFrame> checkConfirmationAndErrors(List<? extends DomainAction> actions) throws StructureException
  {
    // Confirmation is checked for every action before any error check. A pending prompt therefore
    // wins over an error on a later row. The frames of all actions are returned as one flat list.
    List<List<DriverFrame>> frames = new ArrayList<>(actions.size());
    for (DomainAction action : actions) {
      List<DriverFrame> actionFrames = updatePipeline(action);
      checkConfirmation(actionFrames, action.getRow().getRowId());
      frames.add(actionFrames);
    }
    Iterator<? extends DomainAction> actionIterator = actions.iterator();
    Iterator<List<DriverFrame>> frameListIterator = frames.iterator();
    while (actionIterator.hasNext() && frameListIterator.hasNext()) {
      checkForErrors(frameListIterator.next(), actionIterator.next().getRow().getRowId());
    }
    return frames.stream().flatMap(List::stream).collect(Collectors.toList());
  }

  @NotNull
  private List<DriverFrame> updatePipeline(DomainAction action) throws StructureException {
    // Permission checks come first, so a denied user never gets as far as having drivers evaluate
    // the action.
    checkEditGeneratorsPermission(action);
    checkEditEffectorsPermission(action);
    List<DriverFrame> frames = collectGenerators(action);
    // Duplicate-filter detection happens before options are evaluated and frames pruned, so a
    // filter that later drops out still enables allowMoveFromInserterToExtender.
    removeTransformationSkeletonUpdaters(frames);
    boolean duplicateFilter = containsDuplicateFilter(frames);
    collectActionOptions(frames);
    removeAllFramesAfterBlockingSubStructure(frames);
    // This is where drivers actually run (handleDomainAction). The steps before it only shape
    // which frames are asked, and the steps after it only compare the recorded outcomes.
    evaluateOptions(frames);
    removeEmptyFrames1(frames);
    // The manual adjuster is set aside so it takes no part in yield and conflict resolution.
    // resolveManualAdjustment decides at the end whether it comes back.
    DriverFrame manualAdjuster = removeManualAdjuster(frames);
    removeCompetingSkeletonUpdaters(frames);
    resolvePrimaryYields(frames);
    resolveSecondaryYields(frames);
    removeGeneratorsCompetingWithGroupers(frames);
    // The first conflict pass runs before chooseOption, so a losing contender's primary is cleared
    // before choices are made. The second pass, after the pattern rules, recounts contenders among
    // the frames that remain.
    resolveConflict(frames);
    chooseOption(frames);
    removeEmptyFrames2(frames);
    // The pattern rules below match frame sequences in list order, which at this point means
    // moves, then removes, then adds and copies.
    sortByAction(frames);
    sorterHandlesReorderExclusively(frames);
    sorterHandlesOrderInsideGroups(frames);
    sorterDoesNotBlockMove(frames);
    sorterDoesNotBlockAddition(frames);
    if (duplicateFilter)
      allowMoveFromInserterToExtender(frames);
    extenderMoveTrumpsUnhandledInserterAdd(frames);
    groupChangeTrumpsUnhandledMove(frames);
    groupChangeTrumpsUnhandledGroupReorderOrDisown(frames);
    groupCopyTrumpsInserterCopy(frames);
    resolveConflict(frames);
    resolveManualAdjustment(action, manualAdjuster, frames);
    assert !frames.isEmpty();
    return frames;
  }

  private void checkEditGeneratorsPermission(DomainAction action) throws StructureException {
    // Only checked when the fragment contains generator rows and the source belongs to a
    // structure.
    if (GfsUtil.hasGenerators(action.getFragment())) {
      Long structureId = myGfs.myForestSpec.getStructureId();
      if (structureId != null && !myGfs.myStructureManager.isGeneratorConfigurationAllowed(structureId, StructureAuth.getUser())) {
        throw StructureErrors.STRUCTURE_AUTOMATION_EDIT_DENIED.forStructure(structureId)
          .forRow(action.getRow().getRowId())
          .withLocalizedMessage("s.item.edit.error.no-conf-generators-perm", structureId);
      }
    }
  }

  private void checkEditEffectorsPermission(DomainAction action) throws StructureException {
    // Effector counterpart of the check above, with the same conditions.
    if (GfsUtil.hasEffectors(action.getFragment())) {
      Long structureId = myGfs.myForestSpec.getStructureId();
      if (structureId != null && !myGfs.myStructureManager.isEffectorConfigurationAllowed(structureId, StructureAuth.getUser())) {
        throw StructureErrors.STRUCTURE_AUTOMATION_EDIT_DENIED.forStructure(structureId)
          .forRow(action.getRow().getRowId())
          .withLocalizedMessage("s.item.edit.error.no-conf-effectors-perm", structureId);
      }
    }
  }

  private List<DriverFrame> collectGenerators(DomainAction action) {
    // Generators on the path to the target parent are collected first and marked involvedAfter;
    // generators from the row's provenance follow. When there is no target position (remove),
    // nothing is involvedAfter.
    LongArray genIds = new LongArray();
    LongSet involvedAfter = LongSet.EMPTY;
    StructurePosition posTo = action.getPositionTo();
    if (posTo != null) {
      addFromPath(posTo.getUnder().getRowId(), genIds);
      involvedAfter = LongOpenHashSet.createFrom(genIds);
    }
    addFromProvenance(action.getRow(), genIds);
    Set<Long> ssdCycles = AbstractTransformingForestSource.SSD_CYCLES.get();
    List<GeneratorDriver<?>> drivers = new ArrayList<>();
    for (LongIterator it : genIds) {
      // Generators listed in the thread-local SSD_CYCLES set are skipped.
      if (ssdCycles != null && ssdCycles.contains(it.value()))
        continue;
      GeneratorDriver<?> driver = getGenerator(it.value());
      if (driver != null)
        drivers.add(driver);
    }
    // After sorting, the manual adjuster is placed first and the skeleton updater last.
    drivers.sort(GeneratingForestSource.REVERSED_ORDER);
    addManualAdjuster(drivers);
    addSkeletonUpdater(drivers);
    Forest currentForest = topGfs().accessTransformedVersionedForest().getForest();
    Forest unadjustedForest = topGfs().accessUnadjustedForest();
    List<DriverFrame> result = new ArrayList<>();
    for (GeneratorDriver<?> driver : drivers) {
      List<DriverFrame> frames = createFrames(driver, currentForest, unadjustedForest, action,
        involvedAfter.contains(driver.getRowId()));
      // Frames produced for a sub-structure are overwritten here with the outer driver's row id.
      // At the top level, replacingGeneratorId is therefore always a top-level driver's id.
      for (DriverFrame f : frames)
        f.replacingGeneratorId = driver.getRowId();
      result.addAll(frames);
    }
    return result;
  }

  private void addManualAdjuster(List<GeneratorDriver<?>> drivers) {
    // A secured source is unwrapped, so the manual adjuster is found on the generating source
    // behind it.
    ForestSource gfs = topGfs();
    if (gfs instanceof SecuredForestSource)
      gfs = ((SecuredForestSource)gfs).accessSource();
    if (gfs instanceof GeneratingForestSource) {
      ManualAdjuster driver = ((GeneratingForestSource)gfs).newManualAdjuster();
      if (driver != null)
        drivers.add(0, driver);
    }
  }

  private void addSkeletonUpdater(List<GeneratorDriver<?>> drivers) {
    // The skeleton updater gets the current frame's driver id, which is 0 at the top level.
    SkeletonUpdater driver = new SkeletonUpdater(topGfs().accessSkeleton(),
      topGfs().describeSkeleton());
    driver.setRowId(topGenId());
    drivers.add(driver);
  }

  private List<DriverFrame> createFrames(GeneratorDriver<?> driver, Forest currentForest, Forest unadjustedForest,
    DomainAction action, boolean involvedAfter)
  {
    DriverFrame frame = new DriverFrame(driver, topGfs(), currentForest, unadjustedForest, action, involvedAfter);

    // Plain drivers give one frame. A sub-structure driver is asked for its options first, and a
    // blocked frame carries them, so collectActionOptions will not ask again.
    if (!(driver instanceof SubStructureDriver))
      return ImmutableList.of(frame);

    SubStructureDriver ssd = (SubStructureDriver) driver;
    ActionOptions options = ssd.getActionOptions(action, this);

    if (options.blockReason != null || options.primary == null && options.secondary == null) {
      frame.options = options;
      return ImmutableList.of(frame);
    }

    // collect frames of the sub-structure
    if (ssd.isActionHandlingDisabled()) {
      frame.options = ActionOptions.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.update-disabled"));
      return ImmutableList.of(frame);
    }
    ForestSource source = ssd.getCurrentForestSource();
    if (!(source instanceof TransformingForestSource)) {
      frame.options = ActionOptions.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.not-editable"));
      return ImmutableList.of(frame);
    }
    String error = ssd.checkEditable(action);
    if (error != null) {
      frame.options = ActionOptions.block(error);
      return ImmutableList.of(frame);
    }
    TransformingForestSource gfs = (TransformingForestSource) source;
    // If the sub-structure can take the action, the chosen option is translated into the
    // sub-structure's own row ids and positions. Its generators are then collected inside a frame
    // for the nested source, and those nested frames replace the sub-structure's own frame.
    return withFrame(
      new DriverFrame(ssd, gfs, gfs.accessTransformedVersionedForest().getForest(), gfs.accessUnadjustedForest(),
        null, involvedAfter),
      () -> {
        return collectGenerators((options.primary != null ? options.primary : options.secondary)
          .accept(new OriginalIdConverter(ssd.getRowId(), ssd.getRootId(), this))
          .accept(new PositionFromConverter(this)));
      });
  }

  private void addFromProvenance(@NotNull StructureRow row, @NotNull LongArray genIds) {
    // Provenance is read from last to first. Collection stops at the first 0 or at a generator
    // missing from the current skeleton, and rows with non-positive ids are skipped.
    if (row.getRowId() <= 0)
      return;
    LongList pv = getProvenance(row.getRowId());
    for (int i = pv.size() - 1; i >= 0; i--) {
      long genId = pv.get(i);
      if (genId == 0 || !currentSkeleton().containsRow(genId))
        return;
      if (!genIds.contains(genId))
        genIds.add(genId);
    }
  }

  private void addFromPath(long rowId, @NotNull LongArray genIds) {
    // Walks the path from the target row up to the top level (0 is appended last), so the deepest
    // generators come first. A nonzero row missing from the forest adds nothing, and a target of 0
    // visits only the top level.
    LongArray path = currentForest().getPath(rowId);
    if (rowId != 0 && path.isEmpty())
      return;
    path.reverse();
    path.add(0);
    for (LongIterator it : path) {
      rowId = it.value();
      // Only persistent rows and roots can carry generators in the skeleton, so other transient
      // rows are passed over.
      if (!IdPartitioning.isPersistentId(rowId) && !isRoot(rowId))
        continue;
      LongArray children = currentSkeleton().getChildren(rowId);
      for (int i = children.size() - 1; i >= 0; i--) {
        long genId = children.get(i);
        if (getGenerator(genId) != null && !genIds.contains(genId)) {
          genIds.add(genId);
        }
      }
    }
  }

  private boolean isRoot(long rowId) {
    // 0 counts as a root, as does a transient row whose semantics value is 1L.
    return rowId == 0 || IdPartitioning.isTransientId(rowId) && getRow(rowId).getSemantics() == 1L;
  }

  /**
   * Among skeleton updater frames, only the first one whose generator id is transient is kept;
   * later transient ones are removed. A top-level (id 0) updater is removed if it comes after a
   * transient one. Persistent ones are untouched.
   */
  private void removeTransformationSkeletonUpdaters(List<DriverFrame> frames) {
    GeneratorDriver deepest = null;
    for (Iterator<DriverFrame> it = frames.iterator(); it.hasNext();) {
      GeneratorDriver driver = it.next().driver;
      if (!(driver instanceof SkeletonUpdater))
        continue;
      long rowId = driver.getRowId();
      long genId = rowId == 0 ? 0 : getRow(rowId).getItemId().getLongId();
      if (IdPartitioning.isTransientId(genId)) {
        if (deepest == null) {
          deepest = driver;
        } else {
          it.remove();
        }
      } else if (genId == 0 && deepest != null) {
        it.remove();
      }
    }
  }

  private void collectActionOptions(List<DriverFrame> frames) {
    // Frames whose options were already set in createFrames are skipped. Each other driver is
    // asked inside its own frame, and each option action is wrapped in a DriverOption, which stays
    // null for a missing action.
    frames.stream().filter(frame -> frame.options == null).forEach(frame -> {
      frame.options = withFrame(frame, () -> frame.driver.getActionOptions(frame.action, this));
      frame.primary = DriverOption.of(frame.options.primary);
      frame.secondary = DriverOption.of(frame.options.secondary);
      frame.optional = DriverOption.of(frame.options.optional);
    });
  }

  /**
   * Drops frames that neither block nor offer any option.
   */
  private void removeEmptyFrames1(List<DriverFrame> frames) {
    for (Iterator<DriverFrame> it = frames.iterator(); it.hasNext(); ) {
      ActionOptions options = it.next().options;
      if (options.blockReason == null && options.primary == null && options.secondary == null &&
        options.optional == null)
      {
        it.remove();
      }
    }
  }

  /**
   * The first sub-structure frame that blocks cuts off every later frame; frames before it remain.
   */
  private void removeAllFramesAfterBlockingSubStructure(List<DriverFrame> frames) {
    for (int i = 0, n = frames.size(); i < n; i++) {
      DriverFrame frame = frames.get(i);
      if (frame.driver instanceof SubStructureDriver && frame.options.blockReason != null) {
        frames.subList(i + 1, n).clear();
        break;
      }
    }
  }

  /**
   * A blocked frame gets a synthetic BLOCKED option carrying the block reason. Producers take
   * primary, else secondary. Other drivers take the optional option only when "<id>:Act" is set,
   * and lose any choice when "<id>:Pass" is set.
   */
  private void chooseOption(List<DriverFrame> frames) {
    for (DriverFrame frame : frames) {
      if (frame.options.blockReason != null) {
        frame.chosen = new DriverOption(frame.action);
        frame.chosen.outcome = Outcome.BLOCKED;
        frame.chosen.outcomeExplanation = frame.options.blockReason;
      } else if (frame.driver.isProducer()) {
        frame.chosen = frame.primary;
        if (frame.chosen == null)
          frame.chosen = frame.secondary;
      } else {
        frame.chosen = frame.primary;
        if (frame.chosen == null)
          frame.chosen = frame.secondary;
        if (frame.chosen == null && mustAct(frame.driver))
          frame.chosen = frame.optional;
        if (frame.chosen != null && mustPass(frame.driver))
          frame.chosen = null;
      }
    }
  }

  private boolean mustAct(GeneratorDriver driver) {
    return StructureUtil.getSingleParameterBoolean(myParameters, driver.getRowId() + ":Act");
  }

  private boolean mustPass(GeneratorDriver driver) {
    return StructureUtil.getSingleParameterBoolean(myParameters, driver.getRowId() + ":Pass");
  }

  /**
   * If one primary yields while another primary handles, yielding primaries are discarded. The
   * only exception is the driver named by "0:PrimaryGenerator".
   */
  private void resolvePrimaryYields(List<DriverFrame> frames) {
    boolean yields = false;
    boolean handles = false;
    for (DriverFrame frame : frames) {
      if (frame.primary != null && frame.primary.yield) {
        yields = true;
        break;
      }
    }
    for (DriverFrame frame : frames) {
      if (frame.primary != null && frame.primary.outcome == Outcome.HANDLED) {
        handles = true;
        break;
      }
    }
    if (yields && handles) {
      Long primary = StructureUtil.getSingleParameterLong(myParameters, "0:PrimaryGenerator");
      for (DriverFrame frame : frames) {
        if (frame.primary != null && frame.primary.yield &&
            (primary == null || frame.driver.getRowId() != primary))
        {
          frame.primary = null;
        }
      }
    }
  }

  /**
   * Exactly one yielding secondary makes its frame the only one keeping a primary. With two or
   * more such frames, nothing changes.
   */
  private void resolveSecondaryYields(List<DriverFrame> frames) {
    DriverFrame winner = null;
    for (DriverFrame frame : frames) {
      if (frame.secondary != null && frame.secondary.yield) {
        if (winner == null)
          winner = frame;
        else
          return;
      }
    }
    if (winner != null) {
      for (DriverFrame frame : frames) {
        if (frame != winner) {
          frame.primary = null;
        }
      }
    }
  }


  /**
   * Unless "0:StaticCanCompete" is set, a skeleton updater loses its primary when an inserter also
   * has one. Fragments made only of generator rows are the exception.
   */
  private void removeCompetingSkeletonUpdaters(List<DriverFrame> frames) {
    if (StructureUtil.getSingleParameterBoolean(myParameters, "0:StaticCanCompete"))
      return;
    Predicate<DriverFrame> hasPrimary = f -> f.primary != null;
    Predicate<DriverFrame> isContender = f -> f.driver instanceof InserterDriver;
    if (frames.stream().filter(hasPrimary).anyMatch(isContender)) {
      Predicate<DriverFrame> isSkeleton = f -> f.driver instanceof SkeletonUpdater && !GfsUtil.hasOnlyGenerators(f.action.getFragment());
      frames.stream().filter(hasPrimary.and(isSkeleton)).forEach(f -> f.primary = null);
    }
  }

  /**
   * If any grouper has a primary, every non-grouper frame's primary is dropped.
   */
  private void removeGeneratorsCompetingWithGroupers(List<DriverFrame> frames) {
    boolean groupers = false;
    for (DriverFrame frame : frames) {
      if (frame.primary != null && frame.driver instanceof GrouperDriver) {
        groupers = true;
        break;
      }
    }
    if (groupers) {
      for (DriverFrame frame : frames) {
        if (frame.primary != null && !(frame.driver instanceof GrouperDriver)) {
          frame.primary = null;
        }
      }
    }
  }

  @Nullable
  private DriverFrame removeManualAdjuster(List<DriverFrame> frames) {
    int index = Util.indexOf(frames, f -> f.driver instanceof ManualAdjuster);
    if (index >= 0)
      return frames.remove(index);
    return null;
  }

  /**
   * Decides whether the manual adjustment replaces the generators' handling. With no other frames
   * it wins. When all frames handled, it loses, except for a move that some frame turns into a
   * removal with no addition. When something failed, it wins unless a transformation blocks with
   * anything but a sorter, or with a sorter on a reorder.
   */
  private void resolveManualAdjustment(@NotNull DomainAction action, @Nullable DriverFrame manualAdjuster,
    @NotNull List<DriverFrame> frames)
  {
    if (manualAdjuster == null || manualAdjuster.primary == null && manualAdjuster.secondary == null)
      return;
    Predicate<DriverFrame> isTransformation = ActionContext::isTransformation;
    Predicate<DriverFrame> isPersistent = ActionContext::isPersistent;
    Predicate<DriverFrame> isHandled = f -> f.chosen.outcome == Outcome.HANDLED;
    Predicate<DriverFrame> isBlocked = f -> f.chosen.outcome == Outcome.BLOCKED;
    Predicate<DriverFrame> isAdd = f -> f.chosen.action instanceof DomainAction.Add;
    Predicate<DriverFrame> isRemove = f -> f.chosen.action instanceof DomainAction.Remove;
    Predicate<DriverFrame> isReorder = f -> isReorder(f.chosen.action);
    Predicate<DriverFrame> isSorter = f -> f.driver instanceof SorterDriver;
    Predicate<DriverFrame> isPrimary = f -> f.chosen == f.primary;
    Predicate<DriverFrame> isSecondary = f -> f.chosen == f.secondary;
    boolean adjustmentWins;
    if (frames.isEmpty()) {
      adjustmentWins = true;
    } else if (frames.stream().allMatch(isHandled)) {
      adjustmentWins = false;
      if (action instanceof DomainAction.Move && frames.stream().anyMatch(isRemove) &&
          frames.stream().noneMatch(isAdd))
      {
        adjustmentWins = true;
      } else if (frames.stream().allMatch(isTransformation.and(isSecondary))) {
        manualAdjuster.secondary = null;
      }
    } else {
      adjustmentWins = true;
      if (frames.stream().anyMatch(isBlocked.and(isTransformation).and(isSorter.negate().or(isReorder)))) {
        adjustmentWins = false;
      }
    }
    // When the adjustment wins, frames that chose their primary, blocked frames, persistent
    // removals and skeleton updaters are dropped. Otherwise a handled secondary adjustment only
    // runs alongside the other frames.
    if (adjustmentWins && manualAdjuster.primary != null) {
      manualAdjuster.chosen = manualAdjuster.primary;
      frames.removeIf(isPrimary);
      frames.removeIf(isBlocked);
      frames.removeIf(isPersistent.and(isRemove));
      frames.removeIf(f -> f.driver instanceof SkeletonUpdater);
    } else if (manualAdjuster.secondary != null && manualAdjuster.secondary.outcome == Outcome.HANDLED) {
      manualAdjuster.chosen = manualAdjuster.secondary;
    }
    // The adjuster is re-added only with a chosen option whose outcome is not NONE.
    if (manualAdjuster.chosen == null || manualAdjuster.chosen.outcome == Outcome.NONE)
      return;
    frames.add(manualAdjuster);
  }

  /**
   * Every frame with a primary is marked as a conflict. A single contender is cleared and becomes
   * the replacing generator. Several contenders need "0:PrimaryGenerator"; without it, or when it
   * names none of them, the flags stay set and checkForErrors asks the user to choose.
   */
  private void resolveConflict(List<DriverFrame> frames) {
    List<DriverFrame> contenders = new ArrayList<>();
    for (DriverFrame frame : frames) {
      if (frame.primary != null) {
        frame.conflict = true;
        contenders.add(frame);
      }
    }
    if (contenders.isEmpty())
      return;
    if (contenders.size() == 1) {
      contenders.get(0).conflict = false;
      this.myReplacingGeneratorId = contenders.get(0).replacingGeneratorId;
      return;
    }
    Long primary = StructureUtil.getSingleParameterLong(myParameters, "0:PrimaryGenerator");
    if (primary == null) {
      return;
    }
    boolean resolved = false;
    for (DriverFrame frame : contenders) {
      if (frame.driver.getRowId() == primary) {
        frame.conflict = false;
        this.myReplacingGeneratorId = frame.replacingGeneratorId;
        resolved = true;
        break;
      }
    }
    if (!resolved)
      return;
    // Losing contenders give up their primary and their conflict flag.
    for (DriverFrame frame : contenders) {
      if (frame.conflict) {
        frame.primary = null;
        frame.conflict = false;
      }
    }
  }

  private void evaluateOptions(List<DriverFrame> frames) {
    // Frames are exposed only for the duration of evaluation, for generateFragmentUsingExtenders.
    myDriverFrames = frames;
    for (DriverFrame frame : frames) {
      withFrame(frame, () -> {
        evaluateOption(frame.primary, GeneratorDriver.ActionOption.PRIMARY);
        evaluateOption(frame.secondary, GeneratorDriver.ActionOption.SECONDARY);
        evaluateOption(frame.optional, GeneratorDriver.ActionOption.OPTIONAL);
        return null;
      });
    }
    myDriverFrames = null;
  }

  private void evaluateOption(DriverOption option, GeneratorDriver.ActionOption which) {
    // An option is evaluated only once (its outcome starts as null), and only inside a frame.
    // Callback state is reset before the driver runs. The effects are copied because myEffects is
    // reused for the next option.
    if (myTopFrame != null && option != null && option.outcome == null) {
      myActionOption = which;
      myOutcome = Outcome.NONE;
      myOutcomeExplanation = null;
      myEffects.clear();
      myYield = false;
      myTopFrame.driver.handleDomainAction(option.action, this);
      option.outcome = myOutcome;
      option.outcomeExplanation = myOutcomeExplanation;
      option.effects = new ArrayList<Effects>(myEffects);
      option.yield = myYield;
      myActionOption = null;
    }
  }

  private void removeEmptyFrames2(List<DriverFrame> frames) {
    // Frames with no choice, or whose choice had no outcome, are removed, so every frame left has
    // a non-null chosen option.
    frames.removeIf(frame -> frame.chosen == null || frame.chosen.outcome == Outcome.NONE);
  }

  private void sortByAction(List<DriverFrame> frames) {
    // List.sort is stable: frames without a choice come first, then moves, removes, adds and
    // copies. Frames with equal keys keep their relative order.
    frames.sort(Comparator.comparingInt(f -> {
      if (f.chosen != null) {
        return f.chosen.action.accept(new DomainAction.Visitor<Integer>() {
          @Override
          public Integer visit(@NotNull DomainAction.Move move) {
            return 1;
          }

          @Override
          public Integer visit(@NotNull DomainAction.Remove remove) {
            return 2;
          }

          @Override
          public Integer visit(@NotNull DomainAction.Add add) {
            return 3;
          }

          @Override
          public Integer visit(@NotNull DomainAction.Copy copy) {
            return 3;
          }
        });
      }
      return 0;
    }));
  }

  private void extenderMoveTrumpsUnhandledInserterAdd(List<DriverFrame> frames) {
    // Pattern letters: driver I/E/G/S/F/J, action A/C/M/O/R (O is a reorder), outcome H/B/Z. Here
    // an inserter's blocked add is dropped when an extender handles or blocks a move or reorder.
    removeIf(frames, "IAB", "E[MO][HB]");
  }

  private void groupChangeTrumpsUnhandledMove(List<DriverFrame> frames) {
    // Blocked inserter moves and blocked extender reorders are dropped when a grouper handles a
    // move. In the retainFirst rules, a handled grouper move followed by a blocked remove and then
    // an add keeps only the grouper frame.
    removeIf(frames, "I[MO]B", "GMH");
    removeIf(frames, "EOB", "GMH");
    retainFirst(frames, "GMH", "[IG]RB", "IAB");
    retainFirst(frames, "GMH", "GRB", "IAH");
  }

  private void groupChangeTrumpsUnhandledGroupReorderOrDisown(List<DriverFrame> frames) {
    // A grouper's blocked reorder or remove is dropped when a grouper handles a move.
    removeIf(frames, "G[OR]B", "GMH");
  }

  private void groupCopyTrumpsInserterCopy(List<DriverFrame> frames) {
   // A handled grouper copy removes any later inserter copy, whether handled or blocked.
   retainFirst(frames, "GCH", "IC[HB]");
  }

  private void sorterHandlesReorderExclusively(List<DriverFrame> frames) {
    // A handled sorter reorder removes every frame after it.
    int[] match = match(frames, "SOH");
    if (match != null) {
      for (int i = frames.size() - 1; i > match[0]; i--)
        frames.remove(i);
    }
  }

  private void sorterHandlesOrderInsideGroups(List<DriverFrame> frames) {
    // When a sorter move or reorder and a handled grouper move appear in either order, producer
    // frames after the second of them are removed.
    int[] match = match(frames, "S[MO][HB]", "GMH");
    if (match != null)
      removeProducersAfter(match[1], frames);
    match = match(frames, "GMH", "S[MO][HB]");
    if (match != null)
      removeProducersAfter(match[1], frames);
  }

  private void removeProducersAfter(int index, List<DriverFrame> frames) {
    // Walks backwards so removals do not shift indices still to be visited.
    for (int i = frames.size() - 1; i > index; i--) {
      if (frames.get(i).driver.isProducer())
        frames.remove(i);
    }
  }

  private void sorterDoesNotBlockMove(List<DriverFrame> frames) {
    // A sorter's blocked add or move is dropped when inserters, extenders or groupers move the
    // row. A sorter's blocked reorder is dropped under a grouper move, and a sorter's blocked add
    // or move is dropped when an inserter or extender removes and then adds the row.
    removeIf(frames, "S[AM]B", "[IEG]M[HB]");
    removeIf(frames, "SOB", "GM[HB]");
    removeIf(frames, "S[AM]B", "[IE]R[HB]", "[IE]A[HB]");
  }

  private void sorterDoesNotBlockAddition(List<DriverFrame> frames) {
    // A sorter's blocked add or copy is dropped when an inserter or extender adds or copies the
    // row.
    removeIf(frames, "S[AC]B", "[IE][AC][HB]");
  }

  private boolean containsDuplicateFilter(List<DriverFrame> frames) {
    return frames.stream().anyMatch(f -> f.driver.getGenerator() instanceof InserterExtenderDuplicateFilter);
  }

  private void allowMoveFromInserterToExtender(List<DriverFrame> frames) {
    // Only applied when a duplicate filter is present: an inserter's blocked move or remove is
    // dropped when an extender handles an add.
    removeIf(frames, "I[MR]B", "EAH");
  }

  /**
   * Once the ifPresent sequence is found, each frame matching the remove pattern is deleted.
   * Matching is redone after every deletion because the encoded indices shift.
   */
  private void removeIf(List<DriverFrame> frames, String remove, String... ifPresent) {
    if (match(frames, ifPresent) != null) {
      int[] match;
      while ((match = match(frames, remove)) != null)
        frames.remove(match[0]);
    }
  }

  /**
   * Keeps the first frame of each matched sequence and deletes the rest, from last to first so
   * earlier indices stay valid. It repeats until the sequence no longer matches.
   */
  private void retainFirst(List<DriverFrame> frames, String... patterns) {
    int[] match;
    while ((match = match(frames, patterns)) != null) {
      for (int i = match.length - 1; i > 0; i--)
        frames.remove(match[i]);
    }
  }

  /**
   * Encodes frames as index plus three letters and joins the patterns with a gap that skips any
   * number of frames. Each captured index is returned in pattern order, or null when there is no
   * match. Example: frames "0IAB1EMH" with patterns "IAB" and "E[MO][HB]" give [0, 1].
   */
  private int[] match(List<DriverFrame> frames, String... patterns) {
    StringBuilder sb = new StringBuilder();
    int index = 0;
    for (DriverFrame frame : frames) {
      sb.append(index++)
        .append(getDriverChar(frame))
        .append(getActionChar(frame))
        .append(getOutcomeChar(frame));
    }
    String str = sb.toString();
    sb.setLength(0);
    for (String pattern : patterns) {
      if (sb.length() > 0)
        sb.append("(?:\\d+[IEGSFJ][ACMOR][HBZ])*");
      sb.append("(?:(\\d+)").append(pattern).append(')');
    }
    Matcher matcher = Pattern.compile(sb.toString()).matcher(str);
    if (matcher.find()) {
      int[] result = new int[matcher.groupCount()];
      for (int i = 0; i < matcher.groupCount(); i++)
        result[i] = Integer.parseInt(matcher.group(i + 1));
      return result;
    }
    return null;
  }

  private char getDriverChar(DriverFrame frame) {
    // Skeleton updaters are classed as inserters. Any driver kind not listed here throws.
    if (isInserter(frame)) {
      return 'I';
    } else if (frame.driver instanceof ExtenderDriver) {
      return 'E';
    } else if (frame.driver instanceof GrouperDriver) {
      return 'G';
    } else if (frame.driver instanceof SorterDriver) {
      return 'S';
    } else if (frame.driver instanceof FilterDriver) {
      return 'F';
    } else if (frame.driver instanceof ManualAdjuster) {
      return 'J';
    }
    throw new IllegalArgumentException(frame.driver.toString());
  }

  private char getActionChar(DriverFrame frame) {
    return frame.chosen.action.accept(new DomainAction.Visitor<Character>() {
      @Override
      public Character visit(@NotNull DomainAction.Add add) {
        return 'A';
      }

      @Override
      public Character visit(@NotNull DomainAction.Copy copy) {
        return 'C';
      }

      @Override
      public Character visit(@NotNull DomainAction.Move move) {
        // A move that stays under the same parent counts as a reorder.
        return isReorder(move) ? 'O' : 'M';
      }

      @Override
      public Character visit(@NotNull DomainAction.Remove remove) {
        return 'R';
      }
    });
  }

  private boolean isReorder(@NotNull DomainAction action) {
    if (action instanceof DomainAction.Move) {
      DomainAction.Move move = (DomainAction.Move) action;
      return move.getPositionFrom().getUnder().getRowId() == move.getPositionTo().getUnder().getRowId();
    }
    return false;
  }

  private char getOutcomeChar(DriverFrame frame) {
    switch (frame.chosen.outcome) {
      case HANDLED: return 'H';
      case BLOCKED: return 'B';
      case NONE: return 'Z';
    }
    throw new IllegalArgumentException(String.valueOf(frame.chosen.outcome));
  }

  private void checkForErrors(List<DriverFrame> frames, long rowId) throws StructureException {
    // A conflict where at least one contender handled the action triggers a prompt to choose a
    // primary generator. Otherwise the frames are sorted so the most relevant failure is reported:
    // transformations first, the row's creator before other drivers, inserters last, yielders
    // last. Because the sort is in place, this order is also the one in which effects run later.
    boolean conflict = false;
    boolean neitherHandled = true;
    for (DriverFrame frame : frames) {
      if (frame.conflict)
        conflict = true;
      if (frame.chosen.outcome == Outcome.HANDLED)
        neitherHandled = false;
    }
    if (conflict && !neitherHandled) {
      throwNoPrimaryGenerator(rowId, frames);
    }
    Comparator<DriverFrame> transformationsFirst =
      Comparator.comparingInt(f -> isTransformation(f) ? 0 : 1);
    Comparator<DriverFrame> creatorFirstInserterLast =
      Comparator.comparingInt(f -> isInserter(f) ? 2 : isCreatorOfRow(f) ? 0 : 1);
    Comparator<DriverFrame> yieldersLast =
      Comparator.comparingInt(f -> f.chosen.yield ? 1 : 0);
    frames.sort(transformationsFirst
      .thenComparing(creatorFirstInserterLast)
      .thenComparing(yieldersLast));
    for (DriverFrame frame : frames) {
      if (frame.chosen.outcome != Outcome.HANDLED) {
        throw StructureErrors.FOREST_SOURCE_ACTION_FAILED.forRow(rowId).withMessage(getErrorMessage(frame));
      }
    }
  }

  private static boolean isTransformation(DriverFrame frame) {
    return IdPartitioning.isTransientId(frame.driver.getGeneratorId());
  }

  private static boolean isPersistent(DriverFrame frame) {
    return IdPartitioning.isPersistentId(frame.driver.getGeneratorId());
  }

  private static boolean isCreatorOfRow(DriverFrame frame) {
    // True when the driver's row id equals the creator id stored on the action's row.
    return TransientRow.getCreatorId(frame.action.getRow()) == frame.driver.getRowId();
  }

  private static boolean isInserter(DriverFrame frame) {
    return frame.driver instanceof InserterDriver ||
      frame.driver instanceof SkeletonUpdater;
  }

  /**
   * Handled contenders become choices, unless some other frame's secondary option was not handled;
   * that frame's explanation is then kept as the failure reason. With no choices left, an
   * invalid-parameter error is thrown. Otherwise an interaction for "0:PrimaryGenerator" lists the
   * choices by driver row id, and a resubmitted value lets resolveConflict pick that driver.
   */
  private void throwNoPrimaryGenerator(long rowId, List<DriverFrame> frames) throws StructureException {
    List<InteractionParameterValue> options = new ArrayList<InteractionParameterValue>();
    String failureExplanation = null;
    next: for (DriverFrame frame : frames) {
      if (!frame.conflict)
        continue;
      if (frame.chosen.outcome == Outcome.HANDLED) {
        for (DriverFrame other : frames) {
          if (other != frame && other.secondary != null && other.secondary.outcome != Outcome.HANDLED) {
            if (failureExplanation == null)
              failureExplanation = other.secondary.outcomeExplanation;
            continue next;
          }
        }
        options.add(new InteractionParameterValue(frame.driver.getRowId(),
          frame.driver.getIconHtml(), frame.chosen.outcomeExplanation, true));
      } else if (frame.chosen.outcome == Outcome.BLOCKED && failureExplanation == null) {
        failureExplanation = frame.chosen.outcomeExplanation;
      }
    }
    if (options.isEmpty()) {
      if (failureExplanation == null)
        failureExplanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-options");
      throw StructureErrors.INVALID_PARAMETER.forRow(rowId).withMessage(failureExplanation);
    }
    throw new StructureInteractionException(new ActionResults.InteractionImpl(Collections.singletonList(
      new InteractionParameter(rowId, "0:PrimaryGenerator",
        StructureUtil.getTextInCurrentUserLocale("s.ext.gen.conflict.message"), options))));
  }

  private String getErrorMessage(DriverFrame frame) {
    GeneratorDescriptor descriptor = frame.driver.getDescriptor();
    String genLabel = descriptor != null ? descriptor.getLabel() : null;
    // The driver's own explanation is preferred; the generic message, naming the generator's label
    // if it has a descriptor, is the fallback.
    return StructureUtil.nnv(frame.chosen.outcomeExplanation,
      StructureUtil.getTextInCurrentUserLocale("s.w.error.gen-canthandle", genLabel));
  }

  private void checkConfirmation(List<DriverFrame> frames, long rowId) throws StructureInteractionException {
    // Only handled, item-based drivers count. An extender, sorter or inserter counts every
    // affected row and ends the scan; a grouper counts only roots. Example: one root with a
    // three-row subtree gives 1 under a grouper (no prompt) but 3 under an extender (prompt).
    boolean needsConfirmation =
      myAffectedRows >= CONFIRMATION_LIMIT && !StructureUtil.getSingleParameterBoolean(myParameters, "0:Confirm");
    if (!needsConfirmation)
      return;
    int affected = 0;
    for (DriverFrame frame : frames) {
      GeneratorDriver driver = frame.driver;
      if (frame.chosen.outcome == Outcome.HANDLED && isItemBased(driver)) {
        if (driver instanceof ExtenderDriver || driver instanceof SorterDriver || driver instanceof InserterDriver) {
          affected = myAffectedRows;
          break;
        }
        assert (driver instanceof GrouperDriver);
        affected = myAffectedRoots;
      }
    }
    if (affected >= CONFIRMATION_LIMIT) {
      // The prompt offers one value, true, for "0:Confirm". Resubmitting with that value skips
      // this check.
      throw new StructureInteractionException(new ActionResults.InteractionImpl(Collections.singletonList(
        new InteractionParameter(rowId, "0:Confirm",
          StructureUtil.getTextInCurrentUserLocale("s.ext.gen.confirm.message", affected),
          Collections.singletonList(
            new InteractionParameterValue(true, null,
              StructureUtil.getTextInCurrentUserLocale("s.ext.gen.confirm.confirm"), true))))));

    }
  }

  private boolean isItemBased(GeneratorDriver<?> driver) {
    // Skeleton updaters, manual sorters and manual adjusters are not item-based. This class is
    // stored on each effect pair, and it also keeps these drivers out of confirmation counting.
    return !(driver instanceof SkeletonUpdater) && !(driver instanceof ManualSorterDriver) &&
      !(driver instanceof ManualAdjuster);
  }

  private boolean isDryRun() {
    return StructureUtil.getSingleParameterBoolean(myParameters, "dryRun");
  }

  private void applyEffects(List<DriverFrame> frames) {
    for (DriverFrame frame : frames) {
      // Each frame's runnables run inside that frame, so any query they make sees that driver's
      // source and forests.
      withFrame(frame, () -> {
        frame.chosen.effects.forEach(Effects::runImmediate);
        return null;
      });
    }
  }

  @Nullable
  private LongToLong returnConst(@Nullable Long value) {
    // Wraps the id as the LongToLong consulted for every row during matching. A null id gives
    // null, which makes collectRowIdReplacements regenerate without matching.
    return value == null ? null : new RowsToReplace(null, null, value, null);
  }

  @Nullable
  @Contract("null, _, _, _ -> null; _, _, null, _ -> null")
  private LongLongHppcOpenHashMap collectRowIdReplacements(ItemForest rowsToReplace, StructureRow under,
    LongToLong replacingGenerator, LongIterable movedRows)
  {
    // Cleared first, so only effects produced by this regeneration end up in the recorded batch.
    myExtraEffects.clear();
    return collectRowIdReplacements(rowsToReplace == null ? null :
      Collections.singletonList(Pair.<StructureRow, ItemForest>of(under, rowsToReplace)),
      replacingGenerator, movedRows, myExtraEffects);
  }

  @Nullable
  @Contract("null, _, _, _ -> null; _, null, _, _ -> null")
  private LongLongHppcOpenHashMap collectRowIdReplacements(List<Pair<StructureRow, ItemForest>> rowsToReplace,
    LongToLong replacingGenerator, LongIterable movedRows, List<Effects> extraEffects)
  {
    // Parents of the rows to replace, and the row list, are captured before regeneration, since
    // the update changes the forest. Fragment roots map to the given parent row.
    LongLongHppcOpenHashMap oldParentMap = new LongLongHppcOpenHashMap();
    LongList oldRows = null;
    if (replacingGenerator != null && rowsToReplace != null) {
      for (Pair<StructureRow, ItemForest> pair : rowsToReplace)
        getParentMap(oldParentMap, pair.second().getForest(), pair.first().getRowId());
      oldRows = myGfs.accessTransformedVersionedForest().getForest().getRows();
    }
    GenerationParameters gp = new GenerationParameters(LongOpenHashSet.createFrom(movedRows), extraEffects);
    // The update runs even when no matching is wanted, so the forest is always brought current. An
    // empty update means no rows changed and nothing can match.
    VersionedForestUpdate vfu = myGfs.getUpdate(myGfs.accessTransformedVersionedForest().getVersion(), gp);
    if (replacingGenerator == null || rowsToReplace == null) {
      return null;
    }
    if (vfu.isEmpty())
      return null;
    LongLongHppcOpenHashMap newParentMap;
    // For a full update, the new rows are every row not present before. For an incremental update,
    // they are the rows of the added subtrees.
    if (vfu.isFull()) {
      newParentMap = getParentMap(null, myGfs.accessTransformedVersionedForest().getForest(), 0);
      newParentMap.removeAll(oldRows);
    } else {
      newParentMap = getParentMap(vfu.asIncremental());
    }
    LongList latestRows = myGfs.accessTransformedVersionedForest().getForest().getRows();
    LongArray newRows = LongCollections.collectElements(latestRows, newParentMap.keySet(), new LongArray());
    LongLongHppcOpenHashMap replacements = new LongLongHppcOpenHashMap();
    LongSet presentRows = LongOpenHashSet.createFrom(latestRows);
    // A strict pass requires the same parent. Rows still unmatched after it get a lax pass that
    // ignores the parent, though their children are matched strictly again.
    rowsToReplace.forEach(pair -> collectRowIdReplacements(replacements,
      pair.second(), replacingGenerator, presentRows, 0, oldParentMap,
      newRows, newParentMap, true));
    if (!oldParentMap.isEmpty())
      rowsToReplace.forEach(pair -> collectRowIdReplacements(replacements,
        pair.second(), replacingGenerator, presentRows, 0, oldParentMap,
        newRows, newParentMap, false));
    return replacements;
  }

  private LongLongHppcOpenHashMap getParentMap(LongLongHppcOpenHashMap map, Forest forest, long rootId) {
    // Top-level rows map to rootId and other rows to their parent. Example: forest a with child b
    // under rootId 5 gives a→5 and b→a.
    LongLongHppcOpenHashMap result = map == null ? new LongLongHppcOpenHashMap() : map;
    forest.scanDownwards((control, row) -> {
      long parent = control.getParent();
      result.put(row, parent == 0 ? rootId : parent);
    });
    return result;
  }

  private LongLongHppcOpenHashMap getParentMap(VersionedForestUpdate.Incremental vfu) {
    LongLongHppcOpenHashMap result = new LongLongHppcOpenHashMap();
    // Only additions bring in new rows, so other change kinds are ignored.
    vfu.getUpdates().stream().filter(change -> change instanceof ForestChange.Add).forEach(change -> {
        ForestChange.Add add = (ForestChange.Add) change;
        getParentMap(result, add.getAddedForest(), add.getUnder());
    });
    return result;
  }

  /**
   *
   * @param rowsToReplace a forest to check
   * @param presentRows rows present in the target forest
   * @param rootId root row to iterate from
   * @param oldParentMap childId->parentId map of removed rows
   * @param newRows list of candidate expected rows
   * @param newParentMap childId->parentId map of candidate replacing rows
   * @param strictParent whether to require a strict parent match or be more lax
   */
  private void collectRowIdReplacements(
    LongLongHppcOpenHashMap replacements, ItemForest rowsToReplace, LongToLong replacingGenerator, LongSet presentRows,
    long rootId, LongLongHppcOpenHashMap oldParentMap, LongArray newRows, LongLongHppcOpenHashMap newParentMap,
    boolean strictParent) {

    // Rows still in the forest are neither replaced nor descended into. For a missing row, the
    // expected parent is first translated through replacements already found, so children follow
    // their parent's new id.
    for (LongIterator childIt : rowsToReplace.getForest().getChildren(rootId)) {
      if (presentRows.contains(childIt.value()))
        continue;
      StructureRow row0 = rowsToReplace.getRow(childIt.value());
      if (!oldParentMap.containsKey(childIt.value()))
        continue;
      long oldParent = oldParentMap.lget();
      if (replacements.containsKey(oldParent))
        oldParent = replacements.lget();
      StructureRow replacement = null;
      // Each row may name its own required generator: a constant for new actions, or a per-row
      // lookup from RowsToReplace during undo and redo.
      long replacingGeneratorId = replacingGenerator.invoke(childIt.value());
      for (WritableLongListIterator newRowIt = newRows.iterator(); newRowIt.hasNext();) {
        StructureRow row1 = getRow(newRowIt.nextValue());
        if (!row0.getItemId().equals(row1.getItemId()))
            continue;
        // Semantics must agree unless either side is 0.
        if (row0.getSemantics() != 0L && row1.getSemantics() != 0L &&
            row0.getSemantics() != row1.getSemantics())
          continue;
        if (!accessProvenance(row1.getRowId()).contains(replacingGeneratorId))
          continue;
        if (strictParent && oldParent != newParentMap.get(row1.getRowId()))
          continue;
        replacement = row1;
        // The first candidate in forest order wins and is removed, so one new row never replaces
        // two old ones.
        newRowIt.remove();
        break;
      }
      if (replacement != null) {
        replacements.put(row0.getRowId(), replacement.getRowId());
        oldParentMap.remove(row0.getRowId());
        newParentMap.remove(replacement.getRowId());
        // Descendants of a matched row are always matched with the strict parent rule.
        collectRowIdReplacements(replacements, rowsToReplace, replacingGenerator, presentRows, childIt.value(),
          oldParentMap, newRows, newParentMap, true);
      }
    }
  }

  private LongLongHppcOpenHashMap collectOriginalRowIdsAsReplacements(
    LongLongHppcOpenHashMap replacements, ItemForest rowsToReplace, LongLongMap originalRows) {
    // Rows already replaced, now or earlier, are skipped. The map is created on first use, so null
    // comes back if nothing was added.
    for (LongIterator it : rowsToReplace.getForest().getRows()) {
      if (myRowIdReplacements != null && myRowIdReplacements.containsKey(it.value()) ||
        replacements != null && replacements.containsKey(it.value()))
        continue;
      long originalRowId = originalRows.get(it.value());
      if (originalRowId != 0 && myGfs.accessTransformedVersionedForest().getForest().containsRow(originalRowId)) {
        if (replacements == null)
          replacements = new LongLongHppcOpenHashMap();
        replacements.put(it.value(), originalRowId);
      }
    }
    return replacements;
  }

  private void recordEffects(LongIterable movedRows, ItemForest rowsToReplace, long redoReplaceUnder,
    long undoReplaceUnder, LongLongHppcOpenHashMap replacements, List<DriverFrame> frames)
  {
    LongObjMap<Forest> undoRowsToReplace = null;
    // The whole fragment goes back under its old parent on undo.
    if (rowsToReplace != null)
      undoRowsToReplace = LongObjHppcOpenHashMap.createFrom(new long[]{undoReplaceUnder},
        new Forest[]{rowsToReplace.getForest()});
    recordEffects(movedRows, rowsToReplace, redoReplaceUnder, undoRowsToReplace,
      replacements, frames);
  }

  private void recordEffects(LongIterable movedRows, ItemForest redoRowsToReplace, long redoReplaceUnder,
    LongObjMap<Forest> undoRowsToReplace, LongLongHppcOpenHashMap replacements, List<DriverFrame> frames)
  {
    List<EffectPair> pairs = new ArrayList<EffectPair>(frames.size());
    List<AppliedEffect> applied = new ArrayList<AppliedEffect>(frames.size());
    // Effects come from each frame's chosen option and then from the regeneration extras. An
    // effect counts as undoable when it has an inverse, and one whose runnable threw is reported
    // as a problem.
    Stream.concat(frames.stream().flatMap(f -> f.chosen.effects.stream()), myExtraEffects.stream())
      .forEach(e -> {
        if (e.exception == null) {
          pairs.add(e.pair);
          applied.add(new AppliedEffectImpl(e.pair.generatorRowId, e.pair.external, e.explanation, e.pair.inverse != null));
        } else
          myEffectProblems.add(new EffectProblemImpl(e.pair.generatorRowId, e.exception.getLocalizedMessage()));
      });
    RowsToReplace redoReplace = null;
    RowsToReplace undoReplace = null;
    // Row restoration is only recorded when there is both a fragment and a replacement map.
    // Creators are keyed by the row's new id, so undo can restore rows from the same creators.
    if (redoRowsToReplace != null && replacements != null) {
      redoReplace = new RowsToReplace(redoRowsToReplace.getForest(), redoReplaceUnder, replacements,
          myReplacingGeneratorId, null);
      LongLongHppcOpenHashMap creators =
        LongLongHppcOpenHashMap.createForAdd(redoRowsToReplace.getForest().size());
      for (LongIterator it : redoRowsToReplace.getForest().getRows()) {
        long rowId = replacements.containsKey(it.value()) ? replacements.lget() : it.value();
        creators.put(rowId, TransientRow.getCreatorId(redoRowsToReplace.getRow(it.value())));
      }
      undoReplace = new RowsToReplace(replaceRows(undoRowsToReplace, replacements), inverse(replacements), 0, creators);
    }
    // The batch is recorded against the version after regeneration, which applyUndoRedo later
    // compares with the current signature.
    long batchId = myGfs.myEffectService.recordBatch(new EffectBatch(myGfs.myForestSpec,
      myGfs.accessTransformedVersionedForest().getVersion(), movedRows, redoReplace, undoReplace, pairs));
    myAppliedEffects.add(new AppliedEffectBatchImpl(batchId, applied));
  }

  private LongLongHppcOpenHashMap inverse(LongLongMap map) {
    // Swaps keys and values, for example {5→9} gives {9→5}, so undo maps the new ids back.
    LongLongHppcOpenHashMap result = LongLongHppcOpenHashMap.createForAdd(map.size());
    for (LongLongIterator it : map)
      result.put(it.right(), it.left());
    return result;
  }

  private LongObjMap<Forest> replaceRows(LongObjMap<Forest> forests, LongLongHppcOpenHashMap map) {
    LongObjHppcOpenHashMap<Forest> result = LongObjHppcOpenHashMap.createForAdd(forests.size());
    for (LongObjIterator<Forest> it : forests)
      result.put(it.left(), replaceRows(it.right(), map));
    return result;
  }

  /**
   * Only ids are renamed; the depths, and so the tree shape, stay the same.
   */
  private ArrayForest replaceRows(Forest forest, LongLongHppcOpenHashMap map) {
    LongArray rows = new LongArray(forest.size());
    for (LongIterator it : forest.getRows())
      rows.add(map.containsKey(it.value()) ? map.lget() : it.value());
    return new ArrayForest(rows, new IntArray(forest.getDepths()), true);
  }

  private LongLongHppcOpenHashMap replaceKeys(LongLongMap map, LongLongHppcOpenHashMap update) {
    // A null map passes through, for specs that have none. Values stay as they are.
    if (map == null)
      return null;
    LongLongHppcOpenHashMap result = LongLongHppcOpenHashMap.createForAdd(map.size());
    for (LongLongIterator it : map)
      result.put(update.containsKey(it.left()) ? update.lget() : it.left(), it.right());
    return result;
  }

  /**
   * The previous frame is restored even if the code throws, which lets createFrames nest frames
   * recursively.
   */
  private <T> T withFrame(DriverFrame frame, Supplier<T> code) {
    DriverFrame oldFrame = myTopFrame;
    myTopFrame = frame;
    try {
      return code.get();
    } finally {
      myTopFrame = oldFrame;
    }
  }

  @Override
  LongList accessProvenance(long rowId) throws MissingRowException {
    ForestGenerationMeta meta = topGfs().accessGenerationMeta();
    // Without generation meta, a list holding the single id 0 is returned instead of failing.
    return meta == null ? LongArray.create(0) : meta.getProvenance(rowId);
  }

  @Override
  public Forest currentForest() {
    // Inside a frame, the forests are snapshots taken when the frame was built, not live reads.
    return myTopFrame == null ? myGfs.accessTransformedVersionedForest().getForest() : myTopFrame.currentForest;
  }

  @Override
  public Forest unadjustedForest() {
    return myTopFrame == null ? myGfs.accessLatestGenerated() : myTopFrame.unadjustedForest;
  }

  @Override
  public Forest currentSkeleton() {
    return topGfs().accessSkeletonVersionedForest().getForest();
  }

  @Override
  public boolean isAttachedInserter(StructureRow row) {
    final ForestGenerationMeta meta = topGfs().accessGenerationMeta();
    // True only when the row has a positive inserter attachment count.
    return meta != null && meta.getInserterAttachments().get(row.getRowId()) > 0;
  }

  /**
   * Needs the service to be enabled, a persistent generator on the top frame, and manual
   * adjustments enabled for the structure.
   */
  @Override
  public boolean isManualAdjustmentPossible() {
    if (!myGfs.myManualAdjustmentService.isEnabled())
      return false;
    long generatorId = myTopFrame == null ? 0 : myTopFrame.driver.getGeneratorId();
    if (!IdPartitioning.isPersistentId(generatorId))
      return false;
    Long structureId = topGfs().getForestSpec().getStructureId();
    return structureId != null && myGfs.myManualAdjustmentService.isEnabledForStructure(structureId);
  }

  @Override
  public boolean isManuallyAddedRow(StructureRow row) {
    // The row must have a transient creator whose item has the manual-adjustments type.
    long creatorId = TransientRow.getCreatorId(row);
    return IdPartitioning.isTransientId(creatorId) &&
      getRow(creatorId).getItemId().getItemType().equals("com.almworks.jira.structure:type-gfs-manual-adjustments");
  }

  @Override
  public boolean isAdjustedRow(StructureRow row) {
    ForestGenerationMeta meta = topGfs().accessGenerationMeta();
    return meta != null && meta.getAdjustedRows().contains(row.getRowId());
  }

  @Override
  public WritableIntObjMap<AdjustmentTransientData> getAdjustmentData() {
    return topGfs().accessAdjustmentData();
  }

  @Override
  @Nullable
  public GeneratorDriver.ActionOption getActionOption() {
    return myActionOption;
  }

  private TransformingForestSource topGfs() {
    return myTopFrame == null ? myGfs : myTopFrame.gfs;
  }

  private long topGenId() {
    return myTopFrame == null ? 0 : myTopFrame.driver.getRowId();
  }

  /**
   * Returns parameters of the current driver with the prefix stripped off. If there are no parameters, returns an
   * empty map.
   */
  @NotNull
  public Map<String, Object> parameters() {
    // Outside any frame, or for a non-positive id, the map is empty. Otherwise it is built once
    // per driver and cached.
    long topGenId = topGenId();
    return topGenId <= 0 ? ImmutableMap.of() : myPerDriverParameters.get(topGenId);
  }

  @Override
  public void block(String explanation) {
    // An explicit block clears any earlier yield, and it overrides a handle from the same call.
    myYield = false;
    myOutcome = Outcome.BLOCKED;
    myOutcomeExplanation = explanation;
  }

  @Override
  public void yield(String explanation) {
    // Counts as a yield only if nothing was decided yet. Example: handle then yield gives BLOCKED
    // with myYield still false.
    if (myOutcome == Outcome.NONE)
      myYield = true;
    myOutcome = Outcome.BLOCKED;
    myOutcomeExplanation = explanation;
  }

  @Override
  public void effect(ActionEffect effect, ActionEffect inverse) {
    // A null effect fails the assertion and is otherwise ignored. Once the call is blocked,
    // further effects are ignored.
    if (effect == null) {
      assert false;
      return;
    }
    myYield = false;
    if (myOutcome == Outcome.BLOCKED)
      return;
    long generatorId = myTopFrame.driver.getGeneratorId();
    // Both sides are wrapped with the generator id. Applying now is only planning: the effect
    // registers its runnable through effect(String, RunnableE), and the runnable runs later in
    // applyEffects.
    effect = new SafeEffect(generatorId, effect);
    inverse = inverse == null ? null : new SafeEffect(generatorId, inverse);
    myImmediateEffect = null;
    myEffectExplanation = null;
    effect.apply(this);
    // A handled call with no registered runnable contributes no pair.
    if (myOutcome != Outcome.BLOCKED) {
      myOutcome = Outcome.HANDLED;
      GeneratorDriver driver = myTopFrame.driver;
      if (myImmediateEffect != null)
        myEffects.add(new Effects(new EffectPair(driver.getRowId(), isItemBased(driver), effect, inverse),
          myImmediateEffect, myEffectExplanation));
    }
  }

  @Override
  public void effect(String explanation, RunnableE<? extends StructureException> effect) {
    // Consumed by the caller that is applying an ActionEffect; otherwise it is overwritten the
    // next time an effect is applied.
    myImmediateEffect = effect;
    myEffectExplanation = explanation;
  }

  @Override
  public void handle(String explanation) {
    // A block is sticky: a later handle cannot undo it.
    if (myOutcome != Outcome.BLOCKED) {
      myOutcome = Outcome.HANDLED;
      myOutcomeExplanation = explanation;
    }
  }

  @Override
  public Outcome getOutcome() {
    return myOutcome;
  }

  @Override
  public void addRowIdReplacements(LongLongMap rowIdReplacements) {
    // Merges into the accumulated map; a later entry for the same old id overwrites the earlier
    // one.
    if (rowIdReplacements != null) {
      if (myRowIdReplacements == null)
        myRowIdReplacements = LongLongHppcOpenHashMap.createForAdd(rowIdReplacements.size());
      myRowIdReplacements.putAll(rowIdReplacements);
    }
  }

  @Override
  public Map<String, Object> getAllParameters() {
    return myParameters;
  }

  /**
   * One candidate action of a driver plus its evaluated result. The outcome stays null until
   * evaluateOption runs it.
   */
  static final class DriverOption {
    final DomainAction action;
    Outcome outcome;
    String outcomeExplanation;
    List<Effects> effects;
    boolean yield;

    DriverOption(DomainAction action) {
      this.action = action;
    }

    static DriverOption of(DomainAction action) {
      return action == null ? null : new DriverOption(action);
    }

    @Override
    public String toString() {
      return action + "/" + outcome;
    }
  }

  /**
   * Pairs a driver with the source and snapshot forests it sees. The pipeline fills options,
   * primary, secondary, optional and chosen. The frame used for nested collection has no action.
   */
  static final class DriverFrame {
    final GeneratorDriver driver;
    final TransformingForestSource gfs;
    final Forest currentForest;
    final Forest unadjustedForest;
    final DomainAction action;
    final boolean involvedAfter;
    ActionOptions options;
    DriverOption primary;
    DriverOption secondary;
    /**
     * Used only when the driver is told to act via "<id>:Act".
     */
    @Deprecated
    DriverOption optional;
    DriverOption chosen;
    /**
     * Set while the frame competes with other primaries, and cleared once resolveConflict settles
     * the conflict.
     */
    boolean conflict;
    /**
     * Row id of the top-level driver the frame came from, used as the generator replacement rows
     * must belong to.
     */
    long replacingGeneratorId;

    DriverFrame(GeneratorDriver driver, TransformingForestSource gfs, Forest currentForest,
      Forest unadjustedForest, DomainAction action, boolean involvedAfter)
    {
      this.driver = driver;
      this.gfs = gfs;
      this.currentForest = currentForest;
      this.unadjustedForest = unadjustedForest;
      this.action = action;
      this.involvedAfter = involvedAfter;
    }

    @Override
    public String toString() {
      return driver.getClass().getSimpleName() + '#' + driver.getRowId();
    }
  }
}
