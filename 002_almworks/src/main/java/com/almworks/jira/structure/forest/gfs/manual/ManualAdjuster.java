/*
 * Runs the manual adjustments of one structure as a post-recursive producer generator. The
 * adjustments are loaded once per adjuster from the service, applied to the forest on refresh, and
 * consulted for action options and domain actions. When applying or handling yields changes, a
 * ChangeAdjustments visitor registers a forward effect and its inverse on the context. Each effect
 * writes its change list through the service and then mirrors per-adjustment transient data and
 * expectations into the context's adjustment data map.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.integers.LongSet;
import com.almworks.integers.WritableIntObjMap;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.forest.gfs.ActionOptions;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.GfsUtil;
import com.almworks.jira.structure.forest.gfs.NullInserter;
import com.almworks.structure.commons.util.StrongLazyReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class ManualAdjuster extends GeneratorDriver<NullInserter> {
  private final ManualAdjustmentService myAdjustmentService;
  private final long myStructureId;
  /**
   * Resolved on the first get() and then kept; an empty Optional means the service returned null,
   * and willGenerate then reports nothing to generate.
   */
  private final StrongLazyReference<Optional<ManualAdjustments>> myAdjustments;

  public ManualAdjuster(ManualAdjustmentService adjustmentService, long structureId) {
    super(NullInserter.INSTANCE);

    myAdjustmentService = adjustmentService;
    myStructureId = structureId;

    myAdjustments = StrongLazyReference.create(() ->
      Optional.ofNullable(myAdjustmentService.getAdjustments(myStructureId)));
  }

  @Override
  public boolean isPostRecursive() {
    return true;
  }

  @Override
  public boolean isProducer() {
    return true;
  }

  @Override
  public boolean willGenerate(RefreshContext context) {
    // The filter is added before the result is returned, so a change recorded on the adjustments
    // item triggers a refresh even while no adjustments exist yet; the service records such a
    // change after every write or delete.
    context.addItemChangeFilter(BasicItemChangeFilter.forItems(LongSet.EMPTY,
      Collections.singleton(ManualAdjustmentService.adjustments(myStructureId))));
    return myAdjustments.get().isPresent();
  }

  @Override
  public void generate(@NotNull ArrayForest input, @NotNull RefreshContext context) {
    myAdjustments.get().ifPresent(adjustments -> {
      List<AdjustmentChange> changes = new ArrayList<>();
      // apply fills the list with what applying altered; the inverse is computed against the
      // adjustments as they stand, before any change is written.
      adjustments.apply(input, context, changes);
      if (!changes.isEmpty()) {
        List<AdjustmentChange> inverse = ChangeInverter.invert(changes, adjustments.getAdjustments());
        // The supplier returns the lists already computed, so the effect writes exactly these
        // changes and their inverse.
        new ChangeAdjustments(myAdjustmentService, myStructureId, () -> new AdjustmentEffects(changes, inverse)).accept(context);
      }
    });
  }

  @Override
  public ActionOptions getActionOptions(@NotNull DomainAction action, @NotNull ActionContext context) {
    // With no stored adjustments, an empty ManualAdjustments answers, so options come from the
    // same code path either way.
    ManualAdjustments adjustments = myAdjustments.get().orElseGet(ManualAdjustments::new);
    return adjustments.getActionOptions(action, context, getRowId());
  }

  @Override
  public void handleDomainAction(@NotNull DomainAction action, @NotNull ActionContext context) {
    // Removals skip these checks; any other action whose fragment contains a generator or an
    // effector is blocked before the adjustments are consulted.
    if (!(action instanceof DomainAction.Remove)) {
      ItemForest fragment = action.getFragment();
      if (GfsUtil.hasGenerators(fragment)) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.add-generator"));
        return;
      }
      if (GfsUtil.hasEffectors(fragment)) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.add-effector"));
        return;
      }
    }

    ManualAdjustments adjustments = myAdjustments.get().orElseGet(ManualAdjustments::new);
    // A null result means the action needs no adjustment change; otherwise computing the changes
    // is deferred until the effect runs.
    Supplier<AdjustmentEffects> effects = adjustments.handleDomainAction(action, context, getRowId());
    if (effects != null)
      new ChangeAdjustments(myAdjustmentService, myStructureId, effects).accept(context);
  }

  private static class ChangeAdjustments implements AdjustmentChange.Visitor {
    @NotNull private final ManualAdjustmentService myService;
    private final long myStructureId;

    /**
     * The supplier is cleared once changes and inverse are cached; the map is set by whichever
     * accept call registered the effects.
     */
    private volatile Supplier<AdjustmentEffects> myEffectsSupplier;
    private volatile List<AdjustmentChange> myChanges;
    private volatile List<AdjustmentChange> myInverse;
    private volatile WritableIntObjMap<AdjustmentTransientData> myAdjustmentData;

    protected ChangeAdjustments(@NotNull ManualAdjustmentService service, long structureId,
      @NotNull Supplier<AdjustmentEffects> effectsSupplier)
    {
      myService = service;
      myStructureId = structureId;
      myEffectsSupplier = effectsSupplier;
    }

    public void accept(ActionContext context) {
      myAdjustmentData = context.getAdjustmentData();
      // The first lambda applies the changes and the second undoes them; handle then marks the
      // action as handled with a localized message.
      context.effect(ec -> ec.effect(null, this::effect), ec -> ec.effect(null, this::inverse));
      context.handle(StructureUtil.getTextInCurrentUserLocale("s.gfs.adjustment.effect.add"));
    }

    public void accept(RefreshContext context) {
      myAdjustmentData = context.getAdjustmentData();
      // During a refresh the same effect pair is attached as extra effects, and no handling
      // message is given.
      context.extraEffects(ec -> ec.effect(null, this::effect), ec -> ec.effect(null, this::inverse));
    }

    private void effect() {
      applyChanges(getChanges());
    }

    /**
     * The first call computes the changes and the inverse together and drops the supplier; later
     * calls, including repeated effect runs, reuse the cached lists.
     */
    private List<AdjustmentChange> getChanges() {
      List<AdjustmentChange> changes = myChanges;
      if (changes == null) {
        AdjustmentEffects effects = myEffectsSupplier.get();
        myChanges = changes = effects.getChanges();
        myInverse = effects.getInverse();
        myEffectsSupplier = null;
      }
      return changes;
    }

    private void inverse() {
      applyChanges(getInverse());
    }

    /**
     * The inverse exists only after getChanges has run, so the inverse must not run before the
     * effect has run at least once.
     */
    private List<AdjustmentChange> getInverse() {
      List<AdjustmentChange> inverse = myInverse;
      assert inverse != null;
      return inverse;
    }

    private void applyChanges(List<AdjustmentChange> changes) {
      myService.applyChanges(myStructureId, changes);
      // The store is written first, and then each change updates the transient map; Move carries
      // no transient data, so its visit does nothing.
      changes.forEach(c -> c.accept(this));
    }

    @Override
    public void visit(@NotNull AdjustmentChange.Add add) {
      putTransientData(add.getAdjustment().getId(), add.getTransientData());
    }

    @Override
    public void visit(@NotNull AdjustmentChange.Remove remove) {
      // This clears only the data part; the entry disappears only if its expectations are null as
      // well.
      putTransientData(remove.getAdjustment().getId(), null);
    }

    @Override
    public void visit(@NotNull AdjustmentChange.Replace replace) {
      // The entry is keyed by the new adjustment's id and takes the new transient data.
      putTransientData(replace.getNewAdjustment().getId(), replace.getNewTransientData());
    }

    @Override
    public void visit(@NotNull AdjustmentChange.Move move) {}

    @Override
    public void visit(@NotNull AdjustmentChange.Expect expect) {
      putExpectations(expect.getAdjustment().getId(), expect.getExpectations());
    }

    private void putTransientData(int adjId, Object data) {
      updateTransientData(adjId, td -> new AdjustmentTransientData(data, td.expectations));
    }

    private void putExpectations(int adjId, Adjustment.Expectations expectations) {
      updateTransientData(adjId, td -> new AdjustmentTransientData(td.data, expectations));
    }

    private void updateTransientData(int adjId, Function<AdjustmentTransientData, AdjustmentTransientData> f) {
      // Changes to adjustments with an id of zero or below leave the map untouched.
      if (adjId > 0) {
        WritableIntObjMap<AdjustmentTransientData> map = myAdjustmentData;
        AdjustmentTransientData td = map.get(adjId);
        if (td == null)
          td = new AdjustmentTransientData(null, null);
        td = f.apply(td);
        // An entry with both parts null is removed instead of stored. For example, removing
        // adjustment 5 when it has no expectations gives (null, null), and key 5 is dropped.
        if (td == null || td.data == null && td.expectations == null)
          map.remove(adjId);
        else
          map.put(adjId, td);
      }
    }
  }
}
