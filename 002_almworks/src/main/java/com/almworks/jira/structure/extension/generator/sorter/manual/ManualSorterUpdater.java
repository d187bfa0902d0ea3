/*
 * Records a new manual order after a user adds, copies, moves or removes rows under a manual
 * sorter. onUpdate registers two ReorderEffects, one for the action and one for its inverse built
 * by UpdateInverter. Applying an effect copies the subforest under the generator row's parent,
 * replays the action on that copy, and for each affected parent collects its children's identities
 * in their new order, keyed by ordering path. Writing those orderings and invalidating their cache
 * keys runs in a nested effect; the current forest is only read.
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
   * Holds no state, so one instance serves all updaters.
   */
  private static final DomainAction.Visitor<DomainAction> UPDATE_INVERTER = new UpdateInverter();

  private final long myGeneratorId;
  private final long myGeneratorRowId;
  private final OrderingIO myOrderingIO;
  /**
   * Same cache the sorter reads from; only invalidate is used here, so the value type is left
   * open.
   */
  private final Cache<String, ?> myOrderingCache;
  private final ItemTracker myItemTracker;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final RowManager myRowManager;
  private final I18nHelper myI18n;

  public ManualSorterUpdater(
      long generatorId,
      long generatorRowId,
      OrderingIO orderingIO,
      Cache<String, ?> orderingCache,
      ItemTracker itemTracker,
      ItemTypeRegistry itemTypeRegistry,
      RowManager rowManager,
      I18nHelper i18n)
  {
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
   * Calculates order of identities for changed rows, changed rows already applied to forest
   * @param context - action context used for building paths
   * @param changedRows - map of strictly changed rows
   * @param forest - applied to changedRows forest
   * @return Map path key -> ordering
   */
  private Map<String, List<ItemIdentity>> onForestUpdated(@NotNull StructureGenerator.HandlingContext context,
      @NotNull Map<Long, StructureRow> changedRows, ArrayForest forest) {
    // The cast requires the handling context to be an ActionContext, as passed from applyUpdate.
    GeneratorDriver.ActionContext actionContext = (GeneratorDriver.ActionContext) context;
    Map<String, List<ItemIdentity>> orderingMap = Maps.newHashMap();
    Set<Long> visitedParents = Sets.newHashSet();

    // The provider is given the changed rows, which the path builder and getChildrenIdentities
    // then read through it.
    RowProvider rowProvider = new RowProvider(myRowManager, changedRows);
    PathBuilder pathBuilder = new PathBuilder(myRowManager, myItemTypeRegistry, rowProvider);

    // Maps each changed item identity to the set of changed row ids carrying it, used to drop
    // other rows of the same item.
    MultiMap<ItemIdentity, Long, Set<Long>> changedItemsRowIdMap = MultiMaps.createSetMultiMap();
    for (Map.Entry<Long, StructureRow> e : changedRows.entrySet())
      changedItemsRowIdMap.putSingle(e.getValue().getItemId(), e.getKey());

    // Only the first changed row under each parent is processed; siblings under one parent share
    // one path and one ordering.
    for (Long rowId : changedRows.keySet()) {
      long parent = forest.getParent(rowId);
      if (!visitedParents.add(parent))
        continue;
      boolean isGroupsPath = rowProvider.isGroup(rowId, actionContext);
      String path = pathBuilder.buildParentPath(rowId, forest, isGroupsPath, actionContext).getKey();
      orderingMap.put(path, getChildrenIdentities(parent, changedItemsRowIdMap, forest, rowProvider));
    }

    return orderingMap;
  }

  @NotNull
  private List<ItemIdentity> getChildrenIdentities(long parent,
      @NotNull MultiMap<ItemIdentity, Long, Set<Long>> changedItemsRowIdMap,
      ArrayForest forest, RowProvider rowProvider)
  {
    // Insertion-ordered set: identities follow the forest order of children, and a repeated
    // identity keeps its first position.
    Set<ItemIdentity> itemIdentities = Sets.newLinkedHashSet();

    for (LongIterator it: forest.getChildren(parent)) {      // rowIds of both changing and unchanging rows
      long rowId = it.value();
      ItemIdentity itemId = rowProvider.getRow(rowId).getItemId();

      // exclude identities duplicated by changing ones
      if (isDuplicatedByChange(rowId, itemId, changedItemsRowIdMap))
        continue;

      // exclude automation items
      if (CoreIdentities.isAutomation(itemId))
        continue;

      itemIdentities.add(itemId);
    }
    return Lists.newArrayList(itemIdentities);
  }

  private boolean isDuplicatedByChange(
    long rowId, @NotNull ItemIdentity itemId,
    @NotNull MultiMap<ItemIdentity, Long, Set<Long>> changedItemsRowIdMap)
  {
    Set<Long> changedRowId = changedItemsRowIdMap.get(itemId);
    return changedRowId != null && !changedRowId.contains(rowId);
  }

  public void onUpdate(@NotNull DomainAction update, @NotNull StructureGenerator.HandlingContext context) {
    ReorderEffect updateEffect = new ReorderEffect(update); // apply update
    // The second effect carries the inverted action built by UPDATE_INVERTER, so the order is
    // recomputed for the reverse of this update.
    ReorderEffect revertEffect = new ReorderEffect(update.accept(UPDATE_INVERTER)); // revert update
    context.effect(updateEffect, revertEffect);
  }

  private Map<String, List<ItemIdentity>> applyUpdate(@NotNull DomainAction update, @NotNull GeneratorDriver.ActionContext context) {
    ItemForest fragment = update.getFragment();
    Forest currentForest = context.currentForest();

    // Work is done on a copy of the subtree under the generator row's parent; the visitor rewrites
    // that parent's id as 0 so positions relative to it match the copy.
    long parent = currentForest.getParent(myGeneratorRowId);
    ArrayForest forest = generatorForest(currentForest, parent);
    ForestChange forestChange = update.accept(new GetForestChangeVisitor(parent));

    // Only the copy is changed; the current forest is read but not written.
    forestChange.apply(forest);

    Map<Long, StructureRow> changedRows = collectChanges(fragment);
    Map<String, List<ItemIdentity>> orderingMap = onForestUpdated(context, changedRows, forest);

    // Marks the generator item as changed in the tracker.
    myItemTracker.recordChange(CoreIdentities.generator(myGeneratorId));
    return orderingMap;
  }

  @NotNull
  private ArrayForest generatorForest(@NotNull Forest currentForest, long parent) {
    ArrayForest forest = currentForest.copySubforest(parent);
    // A null copy means the parent subtree could not be taken; the effect is aborted with a
    // RuntimeException.
    if (forest == null) {
      throw new RuntimeException("Cannot get sub tree of " + parent);
    }
    return forest;
  }

  @NotNull
  private Map<Long, StructureRow> collectChanges(@NotNull ItemForest fragment) {
    Map<Long, StructureRow> changes = Maps.newHashMap();
    // Scans every row of the fragment; a row id reported twice keeps the last row.
    fragment.scanAllRows(fragment.getForest().getRows(), row -> {
      StructureRow previous = changes.put(row.getRowId(), row);
    });
    return changes;
  }

  /**
   * Builds the action that undoes a given one: adds and copies become removes of the same fragment
   * at their target, a move swaps its from and to positions, and a remove becomes an add at its
   * former position.
   */
  private static class UpdateInverter implements DomainAction.Visitor<DomainAction> {
    @Override
    public DomainAction visit(@NotNull DomainAction.Add add) {
      return DomainAction.remove(add.getRow(), add.getFragment(), add.getPositionTo());
    }

    @Override
    public DomainAction visit(@NotNull DomainAction.Copy copy) {
      return DomainAction.remove(copy.getRow(), copy.getFragment(), copy.getPositionTo()); // remove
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

    ReorderEffect(DomainAction update) { myUpdate = update; }

    @Override
    public void apply(StructureGenerator.EffectContext context) {
      // The ordering is computed when the effect is applied, from the forest at that moment.
      Map<String, List<ItemIdentity>> orderingMap = applyUpdate(myUpdate, (GeneratorDriver.ActionContext) context);
      // Writing the orderings and invalidating their keys is deferred to a nested effect with a
      // localized explanation; invalidation makes the next ManualSorter lookup reload from
      // OrderingIO.
      context.effect(myI18n.getText("s.ext.gen.sorter.manual.effect.explanation"), () -> {
        myOrderingIO.update(myGeneratorId, orderingMap);
        for (String path : orderingMap.keySet()) {
          myOrderingCache.invalidate(OrderingIO.buildKey(myGeneratorId, path));
        }
      });
    }
  }
}
