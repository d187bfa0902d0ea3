package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableIntObjMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.ActionHandlingAlwaysAllowed;
import com.almworks.jira.structure.api.generator.ActionHandlingGenerator;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.extension.generator.ConsumesNewItems;
import com.almworks.jira.structure.extension.generator.sorter.manual.ManualSorter;
import com.almworks.jira.structure.extension.generator.sorter.manual.ManualSorterDriver;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.forest.action.Outcome;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentTransientData;
import com.almworks.jira.structure.generator.ResolvedGenerator;
import com.almworks.jira.structure.util.Util;
import com.atlassian.annotations.ExperimentalApi;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.carrotsearch.hppc.LongLongOpenHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import com.almworks.jira.structure.api.forest.ForestSpec;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the per-kind drivers that wrap a StructureGenerator row: holds its parameters and its
 * place in the forest (row id, parent row id, depth), and decides whether action handling can be
 * configured, is disabled, or is always allowed.
 */
public abstract class GeneratorDriver<G extends StructureGenerator> implements AutomationDriver {
  protected static final Logger logger = LoggerFactory.getLogger(GeneratorDriver.class);
  protected static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * Form flag: whether action handling can be configured for this generator.
   */
  public static final String FORM_PARAM_CAN_HANDLE_UPDATES = "canHandleUpdates";
  /**
   * Form flag: whether action handling is enabled.
   */
  public static final String FORM_PARAM_ALLOW_UPDATES = "allowUpdates";

  @NotNull protected final G myGenerator;
  @NotNull protected Map<String, Object> myParameters;
  @Nullable protected final GeneratorDescriptor myDescriptor;
  @Nullable protected final Long myOwningStructure;

  // generation context
  protected long myRowId;
  @Nullable protected Long myParentRowId;
  protected int myDepth = -1;
  protected final long myGeneratorId;

  /**
   * Used without a resolved generator: the generator id is 0, the parameters are an empty
   * immutable map, and the descriptor and owning structure are null, so the descriptor-based icon
   * and blocked-action messages are never produced.
   */
  protected GeneratorDriver(@NotNull G generator) {
    myGeneratorId = 0;
    myGenerator = generator;
    myParameters = Collections.emptyMap();
    myDescriptor = null;
    myOwningStructure = null;
  }

  protected GeneratorDriver(@NotNull ResolvedGenerator<? extends G> rg, long generatorId) {
    myGeneratorId = generatorId;
    myGenerator = rg.getGenerator();
    myParameters = rg.getParameters();
    myDescriptor = rg.getDescriptor();
    myOwningStructure = rg.getOwningStructure();
  }

  /**
   * Order matters because a generator can implement more than one kind. SubStructureInserter must
   * be tested before the general Inserter, and ManualSorter before Sorter, or they would get the
   * general driver. A null input or an unknown kind gives null.
   */
  @Nullable
  public static GeneratorDriver createDriver(@Nullable ResolvedGenerator rg, long generatorId) {
    if (rg != null) {
      StructureGenerator g = rg.getGenerator();
      if (g instanceof StructureGenerator.Inserter) {
        if (g instanceof SubStructureInserter) {
          return new SubStructureDriver(rg, generatorId);
        }
        return new InserterDriver(rg, generatorId);
      }

      if (g instanceof StructureGenerator.Extender) {
        return new ExtenderDriver(rg, generatorId);
      }

      if (g instanceof StructureGenerator.Grouper) {
        return new GrouperDriver(rg, generatorId);
      }

      if (g instanceof StructureGenerator.Filter) {
        return new FilterDriver(rg, generatorId);
      }

      if (g instanceof ManualSorter) {
        return new ManualSorterDriver(rg, generatorId);
      }

      if (g instanceof StructureGenerator.Sorter) {
        return new SorterDriver(rg, generatorId);
      }
    }
    return null;
  }

  @NotNull
  public G getGenerator() {
    return myGenerator;
  }

  @NotNull
  public Map<String, Object> getParameters() {
    return myParameters;
  }

  public void setParameters(@NotNull Map<String, Object> parameters) {
    myParameters = parameters;
  }

  @Nullable
  public GeneratorDescriptor getDescriptor() {
    return myDescriptor;
  }

  @Nullable
  public String getSemanticLabel() {
    return null;
  }

  @Nullable
  public Long getOwningStructure() {
    return myOwningStructure;
  }

  public void setRowId(long rowId) {
    myRowId = rowId;
  }

  @Override
  public long getRowId() {
    return myRowId;
  }

  public void setParentRowId(long parentRowId) {
    myParentRowId = parentRowId;
  }

  @Nullable
  public Long getParentRowId() {
    return myParentRowId;
  }

  public void setDepth(int depth) {
    myDepth = depth;
  }

  public long getGeneratorId() {
    return myGeneratorId;
  }

  public int getDepth() {
    return myDepth;
  }

  /**
   * Only extender drivers are recursive. Filter, sorter and grouper drivers are post-recursive,
   * and inserters and extenders are the producers that add rows.
   */
  public boolean isRecursive() {
    return this instanceof ExtenderDriver;
  }

  public boolean isPostRecursive() {
    return this instanceof FilterDriver || this instanceof SorterDriver || this instanceof GrouperDriver;
  }

  public boolean isProducer() {
    return this instanceof InserterDriver || this instanceof ExtenderDriver;
  }

  public void putSummaryParameters(Map<String, Object> summaryParameters) {
    myGenerator.addParametersForSummary(myParameters, summaryParameters);
  }

  public boolean willGenerate(RefreshContext context) {
    return true;
  }

  public void generate(ArrayForest input, RefreshContext context) {

  }

  /**
   * The form offers the switch only for action-handling generators that are not annotated as
   * always allowed; the annotation makes the "disableActions" parameter ineffective, see
   * isActionHandlingDisabled.
   */
  private boolean canConfigureActionHandling() {
    return myGenerator instanceof ActionHandlingGenerator && !isActionHandlingAlwaysAllowed();
  }

  public boolean isActionHandlingAlwaysAllowed() {
    return myGenerator.getClass().isAnnotationPresent(ActionHandlingAlwaysAllowed.class);
  }

  public boolean canHandleActions() {
    return false;
  }

  public boolean affectsGenerationLevel() {
    return true;
  }

  public ActionOptions getActionOptions(@NotNull DomainAction action, @NotNull ActionContext context) {
    return ActionOptions.none();
  }

  public void handleDomainAction(@NotNull DomainAction action, @NotNull ActionContext context) {
  }

  /**
   * Adds driver-specific form parameters and then the actual generator's parameters to <b>form param map</b>.
   *
   * @param form the form param map
   */
  public final void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    form.put(FORM_PARAM_CAN_HANDLE_UPDATES, canConfigureActionHandling());

    // For a new generator, updates are allowed unless the dark feature turns that default off.
    form.put(FORM_PARAM_ALLOW_UPDATES, !DarkFeatures.getBoolean("structure.generator.defaults.disableUpdates"));

    addDriverDefaultFormParameters(form);
    myGenerator.addDefaultFormParameters(form);
  }

  protected void addDriverDefaultFormParameters(@NotNull Map<String, Object> form) {

  }

  /**
   * <b>Forms-only.</b> Extracts parameters from <b>structured parameter map</b> and adds all to <b>form param map</b>
   */
  public final void addParametersToForm(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    form.put(FORM_PARAM_CAN_HANDLE_UPDATES, canConfigureActionHandling());
    // Existing parameters store the inverse flag, so an absent "disableActions" shows as updates
    // allowed.
    form.put(FORM_PARAM_ALLOW_UPDATES, !StructureUtil.getSingleParameterBoolean(myParameters, "disableActions"));

    addDriverParametersToForm(form);
    myGenerator.addParametersToForm(myParameters, form);
  }

  protected void addDriverParametersToForm(@NotNull Map<String, Object> form) {

  }

  /**
   * <b>Forms-only.</b> Extracts parameters from <b>form param map</b> and places into <b>structured parameter map</b>
   */
  public final Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors, @NotNull I18nHelper i18n) throws GeneratorUnavailableException {
    // Only the negative flag is stored, and only when the switch is configurable, so enabled
    // handling leaves no parameter. Driver parameters are added first, and a key returned by the
    // generator overwrites one of the same name.
    Map<String, Object> params = new HashMap<>();
    if (canConfigureActionHandling()) {
      boolean allowUpdates = StructureUtil.getSingleParameterBoolean(form, FORM_PARAM_ALLOW_UPDATES);
      if (!allowUpdates) {
        params.put("disableActions", true);
      }
    }
    getDriverParametersFromForm(params, form, errors, i18n);
    Map<String, Object> map = myGenerator.buildParametersFromForm(form, errors);
    params.putAll(map);
    return params;
  }

  protected void getDriverParametersFromForm(@NotNull Map<String, Object> params, @NotNull Map<String, Object> form, @NotNull ErrorCollection errors, I18nHelper i18n) {

  }

  protected boolean isZero(StructureRow row) {
    return row == StructureRow.ROW_ZERO;
  }

  protected boolean isZero(StructurePosition pos) {
    return isZero(pos.getUnder()) && isZero(pos.getAfter()) && isZero(pos.getBefore());
  }

  /**
   * Creator check: this generator's row must be first in the row's provenance list. isTouchedByMe
   * accepts any position in that list.
   */
  protected boolean isCreatedByMe(StructureRow row, ActionContext context) {
    return !isZero(row) && context.getProvenance(row.getRowId()).indexOf(myRowId) == 0;
  }

  protected boolean isTouchedByMe(StructureRow row, ActionContext context) {
    return isTouchedByMe(row.getRowId(), context);
  }

  protected boolean isTouchedByMe(long rowId, ActionContext context) {
    return rowId != 0 && context.getProvenance(rowId).contains(myRowId);
  }

  /**
   * Moves the after and before ends of the position past siblings for which skip is true, and past the row itself.
   */
  @NotNull
  protected static StructurePosition skipSiblings(@NotNull StructureRow row, @NotNull StructurePosition pos,
      @NotNull Predicate<StructureRow> skip, @NotNull ActionContext context)
  {
    // The moved row is never a valid neighbour for its own new position, so it is excluded along
    // with the skipped siblings.
    Predicate<StructureRow> notTheMovedRow = r -> r.getRowId() != row.getRowId();
    Predicate<StructureRow> wanted = skip.negate().and(notTheMovedRow);
    StructureRow after = getMatchingRowOrSibling(pos.getAfter(), context, wanted, true);
    StructureRow before = getMatchingRowOrSibling(pos.getBefore(), context, wanted, false);
    return PositionImpl.position(pos.getUnder(), after, before);
  }

  /**
   * @param row initial row
   * @param preceding if false, following siblings will be checked for matching rows
   * @return the row itself if pred(row); or its nearest sibling for which pred is true, or ROW_ZERO
   */
  @NotNull
  protected static StructureRow getMatchingRowOrSibling(@NotNull StructureRow row, @NotNull ActionContext context,
      @NotNull Predicate<StructureRow> pred, boolean preceding)
  {
    // If the loop finds no match among the siblings, the result is ROW_ZERO; callers treat that as
    // an open end of the position.
    if (pred.test(row)) {
      return row;
    }
    Forest forest = context.currentForest();
    IntUnaryOperator nextIndex = preceding ? forest::getPrecedingSiblingIndex : forest::getNextSiblingIndex;
    // Sibling index methods return a negative value when no sibling is left, which ends the walk.
    for (int index = nextIndex.applyAsInt(forest.indexOf(row.getRowId())); index >= 0; index = nextIndex.applyAsInt(index)) {
      row = context.getRow(forest.getRow(index));
      if (pred.test(row)) {
        return row;
      }
    }
    return StructureRow.ROW_ZERO;
  }

  public boolean isActionHandlingDisabled() {
    return StructureUtil.getSingleParameterBoolean(myParameters, "disableActions") && !isActionHandlingAlwaysAllowed();
  }

  protected boolean isConsumingNewItem(ActionContext context) {
    return StructureUtil.getSingleParameterBoolean(context.getAllParameters(), "newItem") &&
      myGenerator.getClass().isAnnotationPresent(ConsumesNewItems.class);
  }

  /**
   * Level of a row added under underId, relative to this generator row: 1 when added under this row's parent,
   * 2 when added one level deeper, and so on; 0 when underId lies outside the parent's subtree.
   * With skipGroups, group rows on the path are not counted.
   */
  protected int getRelativeLevelUnder(long underId, ActionContext context, boolean skipGroups) {
    Forest forest = context.currentForest();
    int myIndex = forest.indexOf(getRowId());
    // Both the generator row and underId are expected to be present in the current forest; the
    // asserts only check this when assertions are enabled.
    assert myIndex >= 0;
    int underIndex = -1;
    LongArray underPath = null;
    int parentIndex = forest.getParentIndex(myIndex);
    if (parentIndex >= 0) {
      // Under a real parent, adding at the top level (underId 0) is outside its subtree, so the
      // result is 0.
      if (underId == 0) return 0;
      // with a real parent, underId outside the parent's subtree gives 0
      underIndex = forest.indexOf(underId);
      assert underIndex >= 0;
      underPath = forest.getPathForIndex(underIndex);
      if (!underPath.contains(forest.getRow(parentIndex))) return 0;
    }
    // Example: generator row at depth 2 and underId at depth 3 give underDepth 4, so the level is
    // 4-2+1 = 3. underId being the parent (depth 1) gives 2-2+1 = 1.
    int myDepth = forest.getDepth(myIndex);
    int underDepth;
    if (underId == 0) underDepth = 0; else {
      if (underIndex < 0) {
        underIndex = forest.indexOf(underId);
        assert underIndex >= 0;
      }
      // depth of a row added under underId; equals myDepth when underId is the parent of this row
      underDepth = forest.getDepth(underIndex) + 1;
      if (skipGroups) {
        if (underPath == null) underPath = forest.getPathForIndex(underIndex);
        long parentId = parentIndex < 0 ? 0 : forest.getRow(parentIndex);
        // The path is walked from underId upward, stopping at this row's parent, so groups above
        // the parent are not subtracted.
        for (int i = underPath.size() - 1; i >= 0; i--) {
          long rowId = underPath.get(i);
          if (rowId == parentId) break;
          if (isGroup(context.getRow(rowId)))
            underDepth--;
        }
      }
    }
    assert underDepth >= myDepth;
    return underDepth - myDepth + 1;
  }

  /**
   * Generates a message for the result of handling an action of this generator while this generator does not define an action handler.
   * Uses predefined texts from {@code i18n} and {@link GeneratorDescriptor}.
   */
  protected String getNoActionHandlerMessage(DomainAction action, StructureGenerator.HandlingContext context) {
    // Fallback chain: descriptor text for the action, then kind-specific text, then the generic
    // localized text; empty strings count as missing.
    String message = getGeneratorSpecificNoActionHandlerMessage(action);
    if (StringUtils.isEmpty(message)) {
      message = getKindSpecificNoActionHandlerMessage(action, context);
      if (StringUtils.isEmpty(message)) {
        message = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-handler");
      }
    }
    return message;
  }

  protected String getGeneratorSpecificNoActionHandlerMessage(DomainAction action) {
    if (myDescriptor != null) {
      String message = action.accept(new DomainAction.Visitor<String>() {
        @Override
        public String visit(@NotNull DomainAction.Add add) {
          return myDescriptor.getAddBlockedMessage();
        }

        @Override
        public String visit(@NotNull DomainAction.Copy copy) {
          return myDescriptor.getAddBlockedMessage();
        }

        @Override
        public String visit(@NotNull DomainAction.Move move) {
          return myDescriptor.getMoveBlockedMessage();
        }

        @Override
        public String visit(@NotNull DomainAction.Remove remove) {
          return myDescriptor.getRemoveBlockedMessage();
        }
      });
      if (StringUtils.isNotEmpty(message)) {
        return message;
      }
    }
    return null;
  }

  protected String getKindSpecificNoActionHandlerMessage(DomainAction action, StructureGenerator.HandlingContext context) {
    return null;
  }

  public String getIconHtml() {
    String iconFromDescriptor = getIconHtmlOrNull();
    if (iconFromDescriptor != null) {
      return iconFromDescriptor;
    }
    return Util.emptySpan("s-fa s-fa-fw s-fa-tasks"); // default icon
  }

  public String getIconHtmlOrNull() {
    return getIconHtmlOrNull(null);
  }

  protected String getIconHtmlOrNull(@Nullable String key) {
    if (myDescriptor != null) {
      String iconSpanClass = myDescriptor.getIconSpanClass(key);
      if (iconSpanClass != null) {
        return Util.emptySpan("s-generator-icon", iconSpanClass);
      } else if (myDescriptor.getResourceDescriptor("velocity", "icon") != null) {
        return Util.trimHtml(myDescriptor.getHtml("icon"));
      }
    }
    return null;
  }

  /**
   * Can be used by generators to log warnings about unexpected problems during generation.
   */
  protected void logGeneratorError(String method, Throwable e) {
    logGeneratorError(myGeneratorId, method, e);
  }

  public static void logGeneratorError(long generatorId, String method, Throwable e) {
    // The key includes the generator id and method, so the considerate logger can throttle repeats
    // per generator and method.
    considerateLogger.warn(generatorId + ":" + method, "Unexpected error in generator #" + generatorId, e);
  }

  @NotNull
  protected String getGeneratorErrorMessage() {
    return getGeneratorErrorMessage(myGeneratorId);
  }

  @NotNull
  public static String getGeneratorErrorMessage(long generatorId) {
    return String.format("Unexpected error while calling generator #%d.", generatorId);
  }

  /**
   * Provides a generic user-visible diagnostic about an unexpected problem with the generator.
   */
  protected void blockWithGeneratorError(StructureGenerator.HandlingContext context) {
    context.block(getGeneratorErrorMessage());
  }

  /**
   * Appends to mapped each provenance entry replaced through map, or kept when it has no mapping.
   * lget returns the value found by the containsKey call just before it, so the two calls must
   * stay together.
   */
  protected static void mapProvenance(LongList pv, LongLongOpenHashMap map, LongArray mapped) {
    int n = pv.size();
    for (int i = 0; i < n; i++) {
      long k = pv.get(i);
      mapped.add(map.containsKey(k) ? map.lget() : k);
    }
  }

  /**
   * Replaces group rows and grouper copies in the position with the rows they stand for.
   */
  protected static StructurePosition unwindGroupings(StructurePosition position, ActionContext context) {
    // Groups are resolved before grouper copies on each end. "Under" climbs to the nearest
    // non-group ancestor, "after" descends to the last child, and "before" descends to the first
    // child.
    StructureRow under = unwindUnderGroup(position.getUnder(), context);
    under = unwindGrouperCopies(under, context);
    StructureRow after = unwindAfterGroup(position.getAfter(), context);
    after = unwindGrouperCopies(after, context);
    StructureRow before = unwindBeforeGroup(position.getBefore(), context);
    before = unwindGrouperCopies(before, context);
    return PositionImpl.position(under, after, before);
  }

  protected static StructureRow unwindUnderGroup(StructureRow row, ActionContext context) {
    return unwindUnderGroup(row, context, r -> false);
  }

  protected static StructureRow unwindUnderGroup(StructureRow row, ActionContext context, Predicate<StructureRow> stopAt) {
    if (!isGroup(row) || stopAt.test(row)) {
      return row;
    }

    LongArray path = context.currentForest().getPath(row.getRowId());
    if (path.isEmpty()) {
      return row;
    }
    path.reverse(); // from the row up to the top
    // Row id 0 is appended as the root, so a chain of groups up to the top ends at row 0.
    path.add(0); // add the forest root at the end

    for (int i = 1; i < path.size(); i++) {
      row = context.getRow(path.get(i));
      if (!isGroup(row) || stopAt.test(row)) break;
    }
    return row;
  }

  protected static StructureRow unwindAfterGroup(StructureRow row, ActionContext context) {
    while (isGroup(row)) {
      // A group without children ends the loop on row 0, assuming row 0 is not a group.
      row = context.getRow(context.currentForest().getLastChild(row.getRowId()));
    }
    return row;
  }

  protected static StructureRow unwindBeforeGroup(StructureRow row, ActionContext context) {
    while (isGroup(row)) {
      LongArray children = context.currentForest().getChildren(row.getRowId());
      row = context.getRow(children.isEmpty() ? 0 : children.get(0));
    }
    return row;
  }

  /**
   * Going up the generator chain, find a row that is not a copy made by a grouper
   */
  protected static StructureRow unwindGrouperCopies(StructureRow row, ActionContext context) {
    return unwindGrouperCopies(row, context, r -> false);
  }

  /**
   * Going up the generator chain, find a row that is not a copy made by a grouper
   */
  protected static StructureRow unwindGrouperCopies(StructureRow row, ActionContext context, Predicate<StructureRow> stopAt) {
    long originalId = TransientRow.getOriginalId(row);
    long creatorId = TransientRow.getCreatorId(row);
    // Follows original ids only while the row's creator is a grouper. An original id of 0 or less,
    // or the stop predicate, ends the chain.
    while (originalId > 0 && (context.getGenerator(creatorId) instanceof GrouperDriver) && !stopAt.test(row)) {
      row = context.getRow(originalId);
      originalId = TransientRow.getOriginalId(row);
      creatorId = TransientRow.getCreatorId(row);
    }
    return row;
  }

  protected static ItemForest unwindGrouperCopies(ItemForest fragment, ActionContext context) {
    Forest forest = fragment.getForest();
    LongArray rows = new LongArray(forest.size());
    IntArray depths = new IntArray(forest.size());
    LongOpenHashSet originals = LongOpenHashSet.createForAdd(forest.size());
    // Each original is kept once, at the place of its first copy. Later copies are skipped
    // together with their subtrees, and a row that was not demoted keeps its depth.
    for (int i = 0; i < forest.size(); ) {
      long rowId = forest.getRow(i);
      StructureRow row0 = fragment.getRow(rowId);
      StructureRow row1 = unwindGrouperCopies(row0, context);
      if (row1 == row0) {
        // the row wasn't demoted
        rows.add(rowId);
        depths.add(forest.getDepth(i));
        i++;
      } else if (originals.include(row1.getRowId())) {
        // the row is the demoted original
        rows.add(row1.getRowId());
        depths.add(forest.getDepth(i));
        i++;
      } else {
        // the original has already been added; skip this copy with its subtree
        i = forest.getSubtreeEnd(i);
      }
    }
    // When nothing changed, the same fragment instance is returned.
    if (rows.equals(forest.getRows())) {
      return fragment;
    }
    return new ContextBackedItemForest(new ArrayForest(rows, depths, true), context);
  }

  protected static LongObjMap<StructureRow> unwindGrouperCopies(LongObjMap<StructureRow> originalRows, ActionContext context) {
    WritableLongObjMap<StructureRow> result = LongObjHppcOpenHashMap.createForAdd(originalRows.size());
    for (LongObjIterator<StructureRow> it : originalRows) {
      result.put(it.left(), unwindGrouperCopies(it.right(), context));
    }
    return result;
  }

  protected static boolean isGroup(StructureRow row) {
    // Semantics value 2 marks a group row.
    return row.getSemantics() == 2; // group semantics
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myGenerator.getClass().getSimpleName() + ", " + StructureUtil.toJson(myParameters) + ")";
  }

  public enum ActionOption {
    PRIMARY,
    SECONDARY,
    OPTIONAL
  }

  public interface ActionContext extends DriverContext, StructureGenerator.HandlingContext, StructureGenerator.EffectContext {
    /** Forest after applying the generators so far during refresh. */
    Forest currentForest();

    /** Skeleton (used for transient position computations) of currentForest. */
    Forest currentSkeleton();

    StructurePosition currentPosition(long rowId);

    /** Forest after applying the generators so far during refresh, not taking any manual adjustments into account. */
    Forest unadjustedForest();

    StructurePosition unadjustedPosition(long rowId);

    boolean isAttachedInserter(StructureRow child);

    void handle(String message);

    Outcome getOutcome();

    /** Set replacements for row ids in the parameters of the handled action. */
    void addRowIdReplacements(LongLongMap oldToNew);

    Map<String, Object> getAllParameters();

    boolean isManualAdjustmentPossible();

    boolean isManuallyAddedRow(StructureRow row);

    boolean isAdjustedRow(StructureRow row);

    /** @return which ActionOption this invocation of GeneratorDriver.handleDomainAction corresponds to. */
    ActionOption getActionOption();

    @Nullable
    ItemForest generateFragmentUsingExtenders(@NotNull ItemForest fragment);
  }

  public interface RefreshContext extends DriverContext, StructureGenerator.GenerationContext {
    void touch(long rowId);

    /**
     * @return the spec whose forest is being transformed, if the forest being generated is a transformation; else null
     */
    @Nullable
    ForestSpec getForestSpecBeingTransformed();

    int getInputDepth();

    /**
     * @return List of rows currently being processed, from the root; the last element is the row that is currently generated
     */
    LongList getCurrentPath();

    /**
     * Creates a new row, ensuring it will not have duplicated IDs.
     */
    long createRow(ItemIdentity item, long parentId, long before);

    /**
     * Creates a copy of the row under the given parent.
     */
    long copyRow(StructureRow source, long parentId);

    /**
     * Checks {@code item} for a cycle with the rows being generated.
     */
    ItemIdentity checkCycle(ItemIdentity item);

    /**
     * Imports a row together with its path.
     */
    void importRow(long toCopy, LongList path);

    /**
     * Ask the context to recalculate generators for child rows
     */
    void rearrangeGenerators(Forest forest);

    /**
     * @param rowIds roots of subforest that currently has no generator
     */
    void recordDetachedInserters(LongList rowIds);

    /**
     * Whether the row has already been marked as adjusted
     */
    boolean isAdjusted(long rowId);

    /**
     * Mark that the row is already changed, so other generators can ignore the row
     */
    void markAdjusted(long rowId);

    <T, E extends Exception> T withPreviewForest(Forest forest, CallableE<T, E> callback) throws E;

    <T, E extends Exception> T withInputForest(Forest forest, CallableE<T, E> callback) throws E;

    void addHitLimit(int hitLimit);

    void extraEffects(ActionEffect further, ActionEffect extra);

    /**
     * Returns a list of all current rows at the level in progress.
     */
    @ExperimentalApi
    @NotNull
    LongList getCurrentLevelRows();

    /**
     * Returns level of rows returned by {@link #getCurrentLevelRows()}.
     */
    @ExperimentalApi
    int getCurrentLevel();

    /**
     * Whether level-by-level generation, as seen through {@link #getCurrentLevelRows()} and {@link #getCurrentLevel()}, is enabled.
     */
    @ExperimentalApi
    boolean isBreadthFirstTraversalEnabled();
  }

  public interface DriverContext {
    StructureRow getRow(long rowId);
    StructureRow getRowUnchecked(long rowId);
    GeneratorDriver getGenerator(long generatorId);

    /**
     * Returns the rows of the generators that created or modified the row; the creator comes first.
     * @param rowId row id
     */
    LongList getProvenance(long rowId);
    /**
     * Returns the driver of the generator that created the row.
     * @param rowId row id
     */
    GeneratorDriver getCreator(long rowId);

    /**
     * Returns the driver of a generator or substructure inserter whose subtree the row appears in.
     * @param rowId row id
     */
    GeneratorDriver getSubstructure(long rowId);
    WritableIntObjMap<AdjustmentTransientData> getAdjustmentData();
  }
}
