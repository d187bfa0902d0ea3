package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * The rows of a forest by item, built anew when the forest version changes: a change of an item
 * invalidates the values of the rows that show it.
 */
public class ItemToForestRowMap {
  private final RowManager myRowManager;
  private final Map<ItemIdentity, LongArray> myRows = new HashMap<>();
  private DataVersion myVersion;

  public ItemToForestRowMap(RowManager rowManager) {
    myRowManager = rowManager;
  }

  /** Maps the rows of the forest of the given version; nothing to do if it is the version mapped last. */
  public void update(@NotNull LongList rows, @NotNull DataVersion forestVersion) {
    // myVersion starts null, so the first update always maps. A repeated version keeps the map as
    // it is, even if the rows passed differ.
    if (forestVersion.equals(myVersion)) return;
    // The map is rebuilt from empty, so items that left the forest drop out.
    myRows.clear();
    for (LongIterator it : rows) {
      long row = it.value();
      try {
        // A row id listed twice is added twice to its item's array.
        myRows.computeIfAbsent(myRowManager.getRow(row).getItemId(), item -> new LongArray()).add(row);
      } catch (MissingRowException e) {
        // a row that is gone shows no item
      }
    }
    // The version is stored only after the loop. If getRow fails with anything but
    // MissingRowException, the version stays old and the next update maps again.
    myVersion = forestVersion;
  }

  /** The rows that show the item (none if the forest does not have it). */
  @NotNull
  public LongIterable getRows(@NotNull ItemIdentity item) {
    // The array returned is the one kept in the map, not a copy.
    LongArray rows = myRows.get(item);
    return rows == null ? LongList.EMPTY : rows;
  }

  /** The items of the forest that are not issues (folders, generators, structures...). */
  @NotNull
  public Stream<ItemIdentity> getNonIssueIdentities() {
    return myRows.keySet().stream().filter(item -> !CoreIdentities.isIssue(item));
  }
}
