package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.structure.commons.rest.ItemSerializer;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the {@link OrderingPath} of a row's siblings: the rows above it, from the top, while the forest is generated
 * (the refresh's current path) or while an action changes it (the changed forest, then the current one above it).
 */
public class PathBuilder {
  private final ItemSerializer mySerializer;
  private final RowProvider myRowProvider;

  public PathBuilder(@NotNull RowManager rowManager, @NotNull ItemTypeRegistry itemTypeRegistry, @NotNull RowProvider rowProvider) {
    mySerializer = new ItemSerializer(itemTypeRegistry, rowManager);
    myRowProvider = rowProvider;
  }

  /** The path above the row while the forest is generated: the rows being processed, without the row itself. */
  @NotNull
  public OrderingPath buildParentPath(long rowId, boolean isGroupsPath, @NotNull GeneratorDriver.RefreshContext context) {
    OrderingPath path = new OrderingPath(isGroupsPath);
    // The current path runs from the top; the row itself and 0 are left out.
    for (LongIterator it : context.getCurrentPath()) {
      long pathRowId = it.value();
      if (pathRowId != rowId && pathRowId != 0) {
        // Group flags are computed only for a groups path; in a plain path every row counts as
        // non-group.
        add(path, context.getRow(pathRowId), isGroupsPath && myRowProvider.isGroup(pathRowId, context));
      }
    }
    return path;
  }

  /**
   * The path above the row in a forest that an action changed (a copy of the part under the generator's parent),
   * continued above that part in the action's current forest.
   */
  @NotNull
  public OrderingPath buildParentPath(long rowId, @NotNull Forest forest, boolean isGroupsPath, @NotNull GeneratorDriver.ActionContext context) {
    LongArray ancestors = new LongArray();
    // Ends as the highest ancestor in the changed forest, or the row itself when it has no parent
    // there.
    long top = rowId;
    // getParent answers 0 for a top-level row and for a row that is not in the forest
    for (long parent = forest.getParent(rowId); parent != 0; parent = forest.getParent(parent)) {
      ancestors.add(parent);
      top = parent;
    }
    Forest current = context.currentForest();
    // Continues above that part in the current forest; the top row is already in ancestors unless
    // it is the row itself.
    for (long parent = current.getParent(top); parent != 0; parent = current.getParent(parent)) {
      ancestors.add(parent);
    }
    OrderingPath path = new OrderingPath(isGroupsPath);
    // Ancestors were collected from the bottom up; walking them backwards gives the path from the
    // top, e.g. [p, g, r] becomes r, g, p.
    for (int i = ancestors.size() - 1; i >= 0; i--) {
      long pathRowId = ancestors.get(i);
      // Rows come from the provider, so rows the action has just changed are found before the row
      // manager knows them.
      add(path, myRowProvider.getRow(pathRowId), isGroupsPath && myRowProvider.isGroup(pathRowId, context));
    }
    return path;
  }

  private void add(@NotNull OrderingPath path, @NotNull StructureRow row, boolean group) {
    // generators are not part of the path: adding or moving one does not lose the orderings under it
    if (!CoreIdentities.isAutomation(row.getItemId())) {
      path.add(mySerializer.serializeItemId(row.getItemId()), group);
    }
  }
}
