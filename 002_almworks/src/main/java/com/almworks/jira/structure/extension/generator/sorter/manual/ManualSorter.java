/*
 * Reorders sibling rows of a generated forest by a manually stored order of item identities, and
 * hands out the updater that records new orders when users change rows. The driver asks
 * getSiblingsSorter for a callback; for each sibling list it builds a path from the first
 * non-automation row, looks up the stored ordering for that generator and path through a cache
 * loaded by OrderingIO, and rearranges the list in place. The same cache is passed to each
 * ManualSorterUpdater, which invalidates keys it rewrites, and clearCaches empties it entirely.
 */
package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.generator.ActionHandlingAlwaysAllowed;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.GrouperDriver;
import com.almworks.jira.structure.forest.gfs.SiblingsSorter;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.Break;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ActionHandlingAlwaysAllowed
public class ManualSorter extends AbstractGenerator.Sorter implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(ManualSorter.class);

  private final PathBuilder myPathBuilder;
  private final OrderingIO myOrderingIO;
  private final RowManager myRowManager;
  private final ItemTracker myItemTracker;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final Cache<String, List<ItemIdentity>> myOrderingCache;
  private final I18nHelper myI18n;

  public ManualSorter(OrderingIO orderingIO,
      RowManager rowManager,
      ItemTracker itemTracker,
      ItemTypeRegistry itemTypeRegistry,
      SyncToolsFactory syncToolsFactory,
      StructurePluginHelper helper)
  {
    myOrderingIO = orderingIO;
    myRowManager = rowManager;
    myItemTracker = itemTracker;
    myItemTypeRegistry = itemTypeRegistry;

    // No changed-rows map is supplied here, unlike in the updater, which passes the rows of the
    // pending action.
    myPathBuilder = new PathBuilder(rowManager, itemTypeRegistry, new RowProvider(rowManager, null));
    // Cache misses are loaded by OrderingIO; entries expire after the timeout configured under the
    // given setting name.
    myOrderingCache = syncToolsFactory.getCache("orderings", CommonCacheSettings.slowlyExpiring("structure.manualsorter.cache.timeout"), this.myOrderingIO);
    myI18n = helper.getI18n();
  }

  /**
   * @return ordering for path of generatorId
   * or its parent path, if parent groups exists
   * or its non-groups analog, if groups are not defined in ordering
   */
  private List<ItemIdentity> getOrdering(long generatorId, OrderingPath path) {
    // Declared outside the loop so the warning can name the last key tried.
    String key = "";
    try {
      List<ItemIdentity> ordering;
      // Falls back from the full path by dropping trailing groups one at a time until a non-empty
      // ordering is found or no group remains; if still empty on a groups path, the same path
      // without groups is tried. A load failure is logged and treated as no ordering.
      do {
        key = OrderingIO.buildKey(generatorId, path.getKey());
        ordering = myOrderingCache.get(key);
      } while (ordering.isEmpty() && path.removeLastGroup());
      if (path.isGroupsPath() && ordering.isEmpty()) {
        key = OrderingIO.buildKey(generatorId, path.nonGroupsCopy().getKey());
        ordering = myOrderingCache.get(key);
      }
      return ordering;
    } catch (Cache.LoadException e) {
      logger.warn("Error loading ordering from cache for key: " + key, e.getCause());
    }
    return Collections.emptyList();
  }

  private void sortSiblings(@NotNull List<StructureRow> rows, @NotNull GeneratorDriver.RefreshContext context, long generatorId) {
    if (CollectionUtils.isEmpty(rows)) {
      return;
    }

    // A null path (every row is automation) or no stored ordering leaves the rows in their
    // generated order.
    OrderingPath path = buildParentPath(rows, context);
    if (path == null) {
      return;
    }

    List<ItemIdentity> ordering = getOrdering(generatorId, path);
    if (CollectionUtils.isEmpty(ordering)) {
      return;
    }

    // Automation rows go straight into sorted, so they end up first, ahead of every ordered row.
    List<StructureRow> sorted = Lists.newArrayListWithExpectedSize(rows.size());
    Set<StructureRow> remaining = Sets.newLinkedHashSetWithExpectedSize(rows.size());

    // filter automation items from sorting by identity
    for (StructureRow r : rows) {
      (CoreIdentities.isAutomation(r.getItemId()) ? sorted : remaining).add(r);
    }

    // Groups rows by item identity, keeping their relative order, so several rows for the same
    // item move together.
    ImmutableListMultimap<ItemIdentity, StructureRow> originalRowsMap = Multimaps.index(remaining, StructureRow::getItemId);
    for (ItemIdentity id : ordering) {
      // Honours cancellation of the refresh by throwing Break.
      if (context.isStopped())
        throw new Break();
      ImmutableList<StructureRow> originalRows = originalRowsMap.get(id);
      if (originalRows == null)
        continue;
      sorted.addAll(originalRows);
      remaining.removeAll(originalRows);
    }

    // Final order: automation rows, then rows whose items appear in the ordering in that order,
    // then the rest in original order. For example rows [A, X, B, C] with X automation and
    // ordering [C, A] become [X, C, A, B].
    rows.clear();
    rows.addAll(sorted);
    rows.addAll(remaining);
  }

  /**
   * @return OrderingPath build for first non automation row in rows
   */
  @Nullable
  private OrderingPath buildParentPath(@NotNull List<StructureRow> rows, @NotNull GeneratorDriver.RefreshContext context) {
    StructureRow firstNonAutomation = rows.stream()
      .filter(r -> !CoreIdentities.isAutomation(r.getItemId()))
      .findFirst().orElse(null);
    if (firstNonAutomation == null)
      return null;

    long rowId = firstNonAutomation.getRowId();
    // Only positive row ids are checked for a creator; a row made by a grouper makes the path a
    // groups path.
    boolean isGroupsPath = rowId > 0 && (context.getCreator(rowId) instanceof GrouperDriver);
    return myPathBuilder.buildParentPath(rowId, isGroupsPath, context);
  }

  public SiblingsSorter getSiblingsSorter(long generatorId) {
    // Each call returns a new callback bound to one generator id.
    return (rows, context) -> sortSiblings(rows, context, generatorId);
  }

  @NotNull
  public ManualSorterUpdater createManualUpdateHandler(long generatorId, long generatorRowId) {
    // A fresh updater per call; it shares this sorter's ordering cache so its updates can
    // invalidate entries.
    return new ManualSorterUpdater(generatorId, generatorRowId, myOrderingIO, myOrderingCache,
        myItemTracker,
        myItemTypeRegistry, myRowManager, myI18n);
  }

  @Override
  public void clearCaches() {
    myOrderingCache.invalidateAll();
  }

  /**
   * Cache keys hold only generator id and path, so there is nothing user specific to clear.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {}

  @Nullable
  public StructureGenerator.Sorter.CompareFunction getCompareFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    // This sorter reorders through getSiblingsSorter instead of pairwise comparison, so no compare
    // function is provided.
    throw new StructureRuntimeException("Not applicable");
  }
}
