/*
 * Turns a structure edit made under a manual sorter generator into stored child orderings. Each
 * action yields an effect for itself and one for its inverse action. When an effect is applied,
 * the action is replayed on a copy of the subtree under the generator row's parent, and the new
 * item order of each parent touched by a changed row is keyed by a path. Writing those orderings
 * through OrderingIO and invalidating their cache keys happen in a nested effect, after the
 * generator's identity has been recorded as changed in the item tracker.
 */
package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.structure.commons.platform.Cache;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MultiMap;
import com.atlassian.jira.util.collect.MultiMaps;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ManualSorterUpdater {
  /**
   * Stateless and shared by all instances; it turns an action into the action that reverses it.
   */
  private static final DomainAction.Visitor<DomainAction> UPDATE_INVERTER = new UpdateInverter();
  private final long myGeneratorId;
  private final long myGeneratorRowId;
  private final OrderingIO myOrderingIO;
  private final Cache<String, ?> myOrderingCache;
  private final ItemTracker myItemTracker;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final RowManager myRowManager;
  private final I18nHelper myI18n;

  public ManualSorterUpdater(long generatorId, long generatorRowId, OrderingIO orderingIO, Cache<String, ?> orderingCache, ItemTracker itemTracker,
    ItemTypeRegistry itemTypeRegistry, RowManager rowManager, I18nHelper i18n) {
    myGeneratorId = generatorId;
    myGeneratorRowId = generatorRowId;
    myOrderingIO = orderingIO;
    myOrderingCache = orderingCache;
    myItemTracker = itemTracker;
    myItemTypeRegistry = itemTypeRegistry;
    myRowManager = rowManager;
    myI18n = i18n;
  }

  /**
   * Returns one ordering per distinct parent of the changed rows, computed against the forest copy
   * that already has the action applied.
   */
  private Map<String, List<ItemIdentity>> onForestUpdated(@NotNull StructureGenerator.HandlingContext context, @NotNull Map<Long, StructureRow> changedRows,
    ArrayForest forest) {

    // The cast requires callers to pass a GeneratorDriver.ActionContext; any other context fails
    // with ClassCastException.
    final GeneratorDriver.ActionContext actionContext = (GeneratorDriver.ActionContext) context;
    final Map<String, List<ItemIdentity>> orderingMap = Maps.newHashMap();
    final Set<Long> visitedParents = Sets.newHashSet();
    final RowProvider rowProvider = new RowProvider(myRowManager, changedRows);
    final PathBuilder pathBuilder = new PathBuilder(myRowManager, myItemTypeRegistry, rowProvider);
    // Maps each changed item to the set of changed row ids that show it, so sibling rows showing
    // the same item can be told apart.
    final MultiMap<ItemIdentity, Long, Set<Long>> changedItemsRowIdMap = MultiMaps.createSetMultiMap();

    for (Map.Entry<Long, StructureRow> e : changedRows.entrySet())
      changedItemsRowIdMap.putSingle(e.getValue().getItemId(), e.getKey());

    for (Long rowId : changedRows.keySet()) {
      final long parent = forest.getParent(rowId);
      // Several changed rows under one parent would give the same path and child list, so only the
      // first one visited is processed.
      if (!visitedParents.add(parent))
        continue;
      boolean isGroupsPath = rowProvider.isGroup(rowId, actionContext);
      String path = pathBuilder.buildParentPath(rowId, forest, isGroupsPath, actionContext).getKey();
      orderingMap.put(path, getChildrenIdentities(parent, changedItemsRowIdMap, forest, rowProvider));
    }
    return orderingMap;
  }

  /**
   * Builds the ordered, duplicate-free item list of a parent's children. Example: rows 5(B), 7(A),
   * 10(A) where only row 10 changed give [B, A], because row 7 is a second row for a changed item
   * and is dropped.
   */
  @NotNull
  private List<ItemIdentity> getChildrenIdentities(long parent, @NotNull MultiMap<ItemIdentity, Long, Set<Long>> changedItemsRowIdMap, ArrayForest forest,
    RowProvider rowProvider) {

    // A linked set keeps the first position of an item and drops later repeats.
    final Set<ItemIdentity> itemIdentities = Sets.newLinkedHashSet();
    for (final LongIterator it : forest.getChildren(parent)) {
      final long rowId = it.value();
      final ItemIdentity itemId = rowProvider.getRow(rowId).getItemId();
      if (isDuplicatedByChange(rowId, itemId, changedItemsRowIdMap))
        continue;
      // Automation items are left out of the stored order.
      if (CoreIdentities.isAutomation(itemId))
        continue;
      itemIdentities.add(itemId);
    }
    return Lists.newArrayList(itemIdentities);
  }

  /**
   * True only when the item is among the changed items and this row is not one of the changed rows
   * for it; items untouched by the change are never treated as duplicates.
   */
  private boolean isDuplicatedByChange(long rowId, @NotNull ItemIdentity itemId, @NotNull MultiMap<ItemIdentity, Long, Set<Long>> changedItemsRowIdMap) {
    final Set<Long> changedRowId = changedItemsRowIdMap.get(itemId);
    return changedRowId != null && !changedRowId.contains(rowId);
  }

  /**
   * Registers an effect for the action together with one built from its inverse; the orderings are
   * computed only when an effect is applied.
   */
  public void onUpdate(@NotNull DomainAction update, @NotNull StructureGenerator.HandlingContext context) {
    context.effect(
      new ReorderEffect(update),
      new ReorderEffect(update.accept(UPDATE_INVERTER)));
  }

  /**
   * The action is replayed on a copy, so the context's current forest is not modified here.
   */
  private Map<String, List<ItemIdentity>> applyUpdate(@NotNull DomainAction update, @NotNull GeneratorDriver.ActionContext context) {
    final ItemForest fragment = update.getFragment();
    final Forest currentForest = context.currentForest();

    // The copy is rooted at the generator row's parent, and the forest change is built relative to
    // that same parent.
    final long parent = currentForest.getParent(myGeneratorRowId);
    final ArrayForest forest = generatorForest(currentForest, parent);

    // apply change to the copy
    final ForestChange forestChange = update.accept(new GetForestChangeVisitor(parent));
    forestChange.apply(forest);

    // Row ids and rows come from the action's fragment, not from the forest copy.
    Map<Long, StructureRow> changedRows = collectChanges(fragment);

    Map<String, List<ItemIdentity>> orderingMap = onForestUpdated(context, changedRows, forest);

    myItemTracker.recordChange(CoreIdentities.generator(myGeneratorId));
    return orderingMap;
  }

  @NotNull
  private ArrayForest generatorForest(@NotNull Forest currentForest, long parent) {
    final ArrayForest forest = currentForest.copySubforest(parent);
    // A null copy means the parent row is not in the current forest; the effect then fails with a
    // RuntimeException.
    if (forest == null)
      throw new RuntimeException("Cannot get sub tree of " + parent);
    return forest;
  }

  @NotNull
  private Map<Long, StructureRow> collectChanges(@NotNull ItemForest fragment) {
    Map<Long, StructureRow> changes = Maps.newHashMap();
    fragment.scanAllRows(fragment.getForest().getRows(), row -> changes.put(row.getRowId(), row));
    return changes;
  }

  /**
   * Add and copy invert to a removal at the target position, a move swaps its from and to
   * positions, and a removal inverts to an add back at its original position.
   */
  private static class UpdateInverter implements DomainAction.Visitor<DomainAction> {
    @Override
    public DomainAction visit(@NotNull DomainAction.Add add) {
      return DomainAction.remove(add.getRow(), add.getFragment(), add.getPositionTo());
    }

    @Override
    public DomainAction visit(@NotNull DomainAction.Copy copy) {
      return DomainAction.remove(copy.getRow(), copy.getFragment(), copy.getPositionTo());
    }

    @Override
    public DomainAction visit(@NotNull DomainAction.Move move) {
      return DomainAction.move(move.getRow(), move.getFragment(), move.getPositionTo(), move.getPositionFrom());
    }

    @Override
    public DomainAction visit(@NotNull DomainAction.Remove remove) {
      return DomainAction.add(remove.getFragment(), remove.getPositionFrom());
    }
  }

  private class ReorderEffect implements ActionEffect {
    private final DomainAction myUpdate;

    ReorderEffect(DomainAction update) {
      myUpdate = update;
    }

    /**
     * The orderings are computed when the effect is applied, but they are persisted only when the
     * nested effect created below runs.
     */
    @Override
    public void apply(StructureGenerator.EffectContext context) {
      final Map<String, List<ItemIdentity>> orderingMap = applyUpdate(myUpdate, (GeneratorDriver.ActionContext) context);
      context.effect(myI18n.getText("s.ext.gen.sorter.manual.effect.explanation"), () -> {
        myOrderingIO.update(myGeneratorId, orderingMap);
        // Each written path's cache entry is invalidated so later loads read the new ordering
        // instead of a stale list.
        for (String path : orderingMap.keySet())
          myOrderingCache.invalidate(OrderingIO.buildKey(myGeneratorId, path));
      });
    }
  }
}
