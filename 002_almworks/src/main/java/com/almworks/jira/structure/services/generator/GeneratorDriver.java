/*
 * Wraps one generator with its resolved parameters, descriptor and owning structure, plus the row
 * id and depth where it sits, and lets subclasses chosen by createDriver do the refresh and update
 * work for that generator kind. The public form methods are final templates: they write the two
 * update-handling flags, call a driver hook, then delegate to the generator. The update helpers
 * compare row provenance against myRowId, which stays 0 until setRowId is called. The nested
 * context interfaces are the callbacks the surrounding engine hands to drivers during refresh and
 * update.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListIterator;
import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.generator.GeneratorDescriptor;
import com.almworks.jira.structure.api2g.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api2g.generator.ResolvedGenerator;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.StructurePosition;
import com.almworks.jira.structure.api2g.generator.UpdateHandlingGenerator;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services.generator.impl.manual.ManualSorter;
import com.almworks.jira.structure.services.generator.impl.manual.ManualSorterDriver;
import com.almworks.jira.structure.util.ConsiderateLogger;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Applies a generator implementation with specific parameters to a particular row.
 * Drivers are created by {@link #createDriver(ResolvedGenerator, long)} according to the kind of the generator.
 * </p>
 * <p>
 * On refresh, {@link #generate(ArrayForest, RefreshContext)} is called.
 * On update, {@link #handleDomainUpdate(DomainUpdate, UpdateContext)} is called.
 * </p>
 */
public abstract class GeneratorDriver<G extends StructureGenerator> {
  protected static final Logger logger = LoggerFactory.getLogger(GeneratorDriver.class);
  /**
   * Used by logGeneratorError, which keys each warning by generator id plus method name.
   */
  protected static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * Form parameter telling whether the generator can handle updates.
   * @see #canHandleUpdates0()
   */
  public static final String FORM_PARAM_CAN_HANDLE_UPDATES = "canHandleUpdates";

  /**
   * Form parameter; if not true, update handling gets disabled for this generator.
   * @see #isUpdateHandlingDisabled()
   */
  public static final String FORM_PARAM_ALLOW_UPDATES = "allowUpdates";

  @NotNull
  protected final G myGenerator;
  @NotNull
  protected final Map<String, Object> myParameters;
  @Nullable
  protected final GeneratorDescriptor myDescriptor;

  /**
   * Structure owning the generator, if any.
   */
  @Nullable
  protected final Long myOwningStructure;

  /**
   * Row this driver is attached to. The provenance checks and getRelativeLevelAt look this row up,
   * so it must be set before update handling.
   */
  protected long myRowId;
  /**
   * -1 marks the depth as not yet set through setDepth.
   */
  protected int myDepth = -1;
  protected final long myGeneratorId;

  /**
   * Builds a driver for a bare generator: id 0, an empty parameter map, no descriptor and no
   * owning structure.
   */
  protected GeneratorDriver(@NotNull G generator) {
    myGeneratorId = 0;
    myGenerator = generator;
    myParameters = Collections.emptyMap();
    myDescriptor = null;
    myOwningStructure = null;
  }

  /**
   * The unchecked cast holds because rg is typed to produce a G.
   */
  protected GeneratorDriver(@NotNull ResolvedGenerator<? extends G> rg, long generatorId) {
    myGeneratorId = generatorId;
    //noinspection unchecked
    myGenerator = (G) rg.getGenerator();
    myParameters = rg.getParameters();
    myDescriptor = rg.getDescriptor();
    myOwningStructure = rg.getOwningStructure();
  }

  @Nullable
  public static GeneratorDriver createDriver(@Nullable ResolvedGenerator rg, long generatorId) {
    if (rg != null) {
      StructureGenerator g = rg.getGenerator();
      if (g instanceof StructureGenerator.Inserter) {
        if (g instanceof SubStructureInserter)
          return new SubStructureDriver(rg, generatorId);
        else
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
      if (g instanceof ManualSorter) { // checked before StructureGenerator.Sorter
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

  @Nullable
  public GeneratorDescriptor getDescriptor() {
    return myDescriptor;
  }

  @Nullable
  public String getSemanticLabel() {
    // default implementation: no label
    return null;
  }

  @Nullable
  public Long getOwningStructure() {
    return myOwningStructure;
  }

  public void setRowId(long rowId) {
    myRowId = rowId;
  }

  public long getRowId() {
    return myRowId;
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
   * instanceof also matches subclasses, so any subclass of the listed driver classes gets the same
   * answer in these three checks.
   */
  public boolean isRecursive() {
    return this instanceof ExtenderDriver;
  }

  public boolean isPostRecursive() {
    return (this instanceof FilterDriver) || (this instanceof SorterDriver) || (this instanceof GrouperDriver);
  }

  public boolean isProducer() {
    return this instanceof InserterDriver || this instanceof ExtenderDriver;
  }

  public void putSummaryParameters(Map<String, Object> summaryParameters) {
    // The generator reads this driver's parameters and writes its summary entries into the
    // caller's map.
    myGenerator.addParametersForSummary(myParameters, summaryParameters);
  }

  // driver-specific

  public void generate(ArrayForest input, RefreshContext context) {
    // do nothing by default
  }

  /**
   * True if the generator is an update-handling generator and update handling is not always allowed for it.
   */
  public boolean canHandleUpdates0() {
    // Example: a generator implementing UpdateHandlingGenerator whose class carries
    // UpdateHandlingAlwaysAllowed yields false. In that case buildParametersFromForm never writes
    // disableUpdates for it.
    return myGenerator instanceof UpdateHandlingGenerator && (!isUpdateHandlingAlwaysAllowed());
  }

  /*
   * Based on the annotation on the generator class.
   */
  public boolean isUpdateHandlingAlwaysAllowed() {
    return myGenerator.getClass().isAnnotationPresent(UpdateHandlingAlwaysAllowed.class);
  }

  /**
   * Drivers report no update handling here; in this class canHandleUpdates0 feeds only the form
   * methods.
   */
  public boolean canHandleUpdates() {
    return false;
  }

  /**
   * Determines which updates this driver can handle in the given context. By default, none.
   */
  public UpdateOptions getUpdateOptions(@NotNull DomainUpdate update, @NotNull UpdateContext context) {
    return UpdateOptions.none();
  }

  /**
   * Handles the update. Does nothing by default.
   */
  public void handleDomainUpdate(@NotNull DomainUpdate update, @NotNull UpdateContext context) {
  }

  /**
   * Puts the default form parameters.
   * Method {@code super.addDriverDefaultFormParameters} not necessary to invoke during overriding
   */
  public final void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    // Base flags go in first, then the driver hook, then the generator. Because Map.put
    // overwrites, a later writer wins on any shared key. allowUpdates defaults to true.
    form.put(FORM_PARAM_CAN_HANDLE_UPDATES, canHandleUpdates0());
    form.put(FORM_PARAM_ALLOW_UPDATES, true);
    addDriverDefaultFormParameters(form);
    myGenerator.addDefaultFormParameters(form);
  }

  /**
   * Called from {@link #addDefaultFormParameters}.
   */
  protected void addDriverDefaultFormParameters(@NotNull Map<String, Object> form) { }

  /**
   * Puts the current parameters into the form.
   * Method {@code super.addDriverParametersToForm} not necessary to invoke during overriding
   */
  public final void addParametersToForm(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    form.put(FORM_PARAM_CAN_HANDLE_UPDATES, canHandleUpdates0());
    // The form flag is the inverse of the stored disableUpdates parameter.
    form.put(FORM_PARAM_ALLOW_UPDATES, !StructureUtil.getSingleParameterBoolean(myParameters,
      "disableUpdates"));
    addDriverParametersToForm(form);
    myGenerator.addParametersToForm(myParameters, form);
  }

  /**
   * Called from {@link #addParametersToForm}
   */
  protected void addDriverParametersToForm(@NotNull Map<String, Object> form) { }

  /**
   * Builds generator parameters from the form.
   * Method {@code super.getDriverParametersFromForm} not necessary to invoke during overriding
   */
  public final Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form,
    @NotNull ErrorCollection errors) throws GeneratorUnavailableException
  {
    // Example: for an update-handling generator without the always-allowed annotation and a form
    // with allowUpdates false, params starts as {disableUpdates: true}. The driver hook then adds
    // its keys, and putAll of the generator's map goes last, so generator keys override both.
    Map<String, Object> params = new HashMap<>();

    if (canHandleUpdates0() && !StructureUtil.getSingleParameterBoolean(form, FORM_PARAM_ALLOW_UPDATES)) {
      params.put("disableUpdates", true);
    }
    getDriverParametersFromForm(params, form, errors);
    Map<String, Object> map = myGenerator.buildParametersFromForm(form, errors);
    params.putAll(map);
    return params;
  }

  /**
   * Called from {@link #buildParametersFromForm}
   */
  protected void getDriverParametersFromForm(@NotNull Map<String, Object> params, @NotNull Map<String, Object> form,
    @NotNull ErrorCollection errors) { }

  protected boolean isZero(StructureRow row) {
    // Identity comparison against the shared ROW_ZERO instance.
    return row == StructureRow.ROW_ZERO;
  }

  protected boolean isZero(StructurePosition pos) {
    // A position counts as zero only when its under, after and before rows are all ROW_ZERO.
    return isZero(pos.getUnder()) && isZero(pos.getAfter()) && isZero(pos.getBefore());
  }

  protected boolean isCreatedByMe(StructureRow row, UpdateContext context) {
    // True only when this driver's row is the first entry in the row's provenance list. A zero row
    // never counts.
    return !isZero(row) && context.getProvenance(row.getRowId()).indexOf(myRowId) == 0;
  }

  protected boolean isTouchedByMe(StructureRow row, UpdateContext context) {
    // Like isCreatedByMe, but this driver's row may appear anywhere in the provenance list.
    return !isZero(row) && context.getProvenance(row.getRowId()).contains(myRowId);
  }

  protected boolean isTouchedByMe(StructurePosition pos, @NotNull UpdateContext context) {
    // Any one of the three neighbouring rows being touched is enough.
    return isTouchedByMe(pos.getUnder(), context) || isTouchedByMe(pos.getAfter(), context) ||
      isTouchedByMe(pos.getBefore(), context);
  }

  protected boolean isReorder(DomainUpdate.Move move) {
    // A move counts as a reorder when the parent row id is the same before and after, so a move
    // between top-level positions (both under 0) is also a reorder.
    return move.getPositionTo().getUnder().getRowId() == move.getPositionFrom().getUnder().getRowId();
  }

  protected boolean hasGenerators(ItemForest fragment) {
    // Walks every row id of the fragment's forest and maps it to its item. Returns on the first
    // row whose item is a generator.
    LongListIterator iterator = fragment.getForest().getRows().iterator();
    while (iterator.hasNext()) {
      LongIterator it = iterator.next();
      if (CoreIdentities.isGenerator(fragment.getRow(it.value()).getItemId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if update handling is disabled in the generator parameters.
   */
  protected boolean isUpdateHandlingDisabled() {
    // Reads the same key that buildParametersFromForm writes.
    return StructureUtil.getSingleParameterBoolean(myParameters, "disableUpdates");
  }

  /**
   * True if the update carries a new item and the generator consumes new items.
   */
  protected boolean isConsumingNewItem(UpdateContext context) {
    // Both must hold: the update parameters mark a new item, and the generator class carries
    // ConsumesNewItems.
    return StructureUtil.getSingleParameterBoolean(context.getAllParameters(), "newItem")
      && myGenerator.getClass().isAnnotationPresent(ConsumesNewItems.class);
  }

  /**
   * Returns the depth of the position relative to this generator's row in the current forest, plus one.
   */
  protected int getRelativeLevelAt(StructurePosition pos, UpdateContext context) {
    Forest forest = context.currentForest();
    int myIndex = forest.indexOf(getRowId());
    // The asserts require this driver's row, and any non-zero under row, to be present in the
    // current forest.
    assert myIndex >= 0;
    int myDepth = forest.getDepth(myIndex);
    int posDepth;
    // Under-row id 0 means the position is at top level, so it has depth 0.
    if (pos.getUnder().getRowId() == 0) {
      posDepth = 0;
    } else {
      int underIndex = forest.indexOf(pos.getUnder().getRowId());
      assert underIndex >= 0;
      posDepth = forest.getDepth(underIndex) + 1;
    }
    // Example: with this row at depth 0, a position under this row has posDepth 1 and yields 1 - 0
    // + 1 = 2. A top-level position yields 0 - 0 + 1 = 1.
    return posDepth - myDepth + 1;
  }

  /**
   * Called when the update can't be handled
   * If the generator tell nothing, {@code getKindSpecificNoUpdateHandlerMessage} is invoked to be more specific with operation
   *
   * @see #getKindSpecificNoUpdateHandlerMessage(DomainUpdate)
   */
  protected String getNoUpdateHandlerMessage(DomainUpdate update) {
    // Fallback chain: the descriptor's message for this update kind, then the driver-kind message,
    // then the localized generic text. Empty strings count as missing at each step.
    String message = getGeneratorSpecificNoUpdateHandlerMessage(update);
    if (StringUtils.isEmpty(message)) {
      message = getKindSpecificNoUpdateHandlerMessage(update);
      if (StringUtils.isEmpty(message)) {
        message = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-handler");
      }
    }
    return message;
  }

  protected String getGeneratorSpecificNoUpdateHandlerMessage(DomainUpdate update) {
    if (myDescriptor != null) {
      // Add and Copy share the add-blocked message. Move and Remove each have their own.
      String message = update.accept(new DomainUpdate.Visitor<String>() {
        @Override
        public String visit(@NotNull DomainUpdate.Add add) {
          return myDescriptor.getAddBlockedMessage();
        }

        @Override
        public String visit(@NotNull DomainUpdate.Copy copy) {
          return myDescriptor.getAddBlockedMessage();
        }

        @Override
        public String visit(@NotNull DomainUpdate.Move move) {
          return myDescriptor.getMoveBlockedMessage();
        }

        @Override
        public String visit(@NotNull DomainUpdate.Remove remove) {
          return myDescriptor.getRemoveBlockedMessage();
        }
      });
      // Yields null when there is no descriptor or its message is empty, which lets
      // getNoUpdateHandlerMessage fall through.
      if (StringUtils.isNotEmpty(message)) {
        return message;
      }
    }
    return null;
  }

  /**
   * Returns a message specific to the kind of driver, used when the generator gives none. None by default.
   */
  protected String getKindSpecificNoUpdateHandlerMessage(DomainUpdate update) {
    return null;
  }

  // generic

  /**
   * Returns the generator icon as HTML code.
   */
  public String getIconHtml() {
    // Preference order: the descriptor's icon span class, then its velocity "icon" resource
    // rendered as HTML, otherwise a fixed default span class.
    if (myDescriptor != null) {
      if (myDescriptor.getIconSpanClass() != null) {
        return String.format("<span class=\"%s\"></span>", myDescriptor.getIconSpanClass());
      }
      if (myDescriptor.getResourceDescriptor("velocity", "icon") != null) {
        return myDescriptor.getHtml("icon");
      }
    }
    return String.format("<span class=\"%s\"></span>", "s-fa s-fa-fw s-fa-tasks");
  }

  protected void logGeneratorError(String method, Throwable e) {
    logGeneratorError(myGeneratorId, method, e);
  }

  protected static void logGeneratorError(long generatorId, String method, Throwable e) {
    // The id:method key separates warnings per generator and per method.
    considerateLogger.warn(generatorId + ":" + method, "Unexpected error in generator #" + generatorId, e);
  }

  @NotNull
  protected String getGeneratorErrorMessage() {
    return getGeneratorErrorMessage(myGeneratorId);
  }

  @NotNull
  protected static String getGeneratorErrorMessage(long generatorId) {
    return String.format("Unexpected error while calling generator #%d.", generatorId);
  }

  protected void blockWithGeneratorError(StructureGenerator.HandlingContext context) {
    // Blocks the operation with a message that names only the generator id, not the exception.
    context.block(getGeneratorErrorMessage());
  }

  @Override
  public String toString() {
    // Includes the parameters serialized as JSON, so the output grows with the parameter map.
    return getClass().getSimpleName() + "(" + myGenerator.getClass().getSimpleName() + ", "
      + StructureUtil.toJson(myParameters) + ")";
  }

  /**
   * Lookups available to drivers: rows by id, drivers by generator id, a row's provenance list
   * (the one isCreatedByMe and isTouchedByMe inspect), and the driver that created a row.
   */
  public interface DriverContext {
    StructureRow getRow(long id);

    StructureRow getRowUnchecked(long id);

    GeneratorDriver getGenerator(long id);

    LongList getProvenance(long rowId);

    GeneratorDriver getCreator(long rowId);

    GeneratorDriver getSubstructure(long rowId);
  }

  /**
   * Adds to DriverContext the forest being updated, its skeleton, row id replacements, and the
   * verdict calls cantHandle and handle.
   */
  public interface UpdateContext extends DriverContext, StructureGenerator.HandlingContext, StructureGenerator.EffectContext {
    Forest currentForest();

    Forest currentSkeleton();

    boolean isAttachedInserter(StructureRow inserter);

    void cantHandle(String message);

    void handle(String reason);

    RowManager getRowManager();

    Outcome getOutcome();

    void addRowIdReplacements(LongLongMap map);

    Map<String, Object> getAllParameters();
  }

  /**
   * Adds to DriverContext the calls generate uses to create, copy, import and mark rows and to
   * record inserters detached during refresh.
   */
  public interface RefreshContext extends DriverContext, StructureGenerator.GenerationContext {
    void touch(long rowId);

    int getInputDepth();

    long createRow(StructureRow inserter, long itemId);

    long copyRow(StructureRow closestSibling, LongList subtree, long joinedParent);

    void importRow(long joinedParent, LongList skeleton);

    void rearrangeGenerators(Forest detachedForest);

    void recordDetachedInserters(LongList detachedInserters);
  }
}
