package com.almworks.jira.structure.forest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.ShallowRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.jira.structure.row.RowManagerFacade;
import com.almworks.jira.structure.row.TransientRowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongPredicate;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

/** The clipboard behind a forest's cut and paste: an add replaces its content, only its exact roots can be removed. */
class ClipboardManagerTest {
  /** Transient rows in a list: the only rows a clipboard makes. */
  private static class Rows implements TransientRowManager {
    private final List<StructureRow> myRows = new ArrayList<>();

    @NotNull
    @Override
    public StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException {
      // Transient row ids map to positions counted from 1; zero, negative or past-the-end
      // positions are missing rows.
      int pk = IdPartitioning.fromIdToTransient(rowId);
      if (pk < 1 || pk > myRows.size()) throw new MissingRowException(rowId);
      return myRows.get(pk - 1);
    }

    @Override
    public long createRow(@NotNull ItemIdentity itemId, long semantics, long creatorId, long originalId) {
      // The new row's position is the list size after adding it, so the first row is position 1.
      long rowId = IdPartitioning.toIdFromTransient(myRows.size() + 1);
      myRows.add(new ShallowRow(rowId, itemId, semantics));
      return rowId;
    }

    @Override
    public boolean findRows(ItemIdentity itemId, LongPredicate consumer) {
      // No existing rows are ever found for an item.
      return true;
    }

    @Override
    public boolean findRows(ItemIdentity itemId, long creatorId, LongPredicate consumer) {
      return true;
    }

    @Override
    public void clear(boolean resetId) {
    }
  }

  @Test
  void addReplacesClipboardAndOnlyItsRootsAreRemoved() throws Exception {
    // Only transient rows are used, so the first argument is left null.
    RowManagerFacade rows = new RowManagerFacade(null, new Rows());
    ClipboardManager clipboards = new ClipboardManager(rows);
    ForestSource clipboard = clipboards.getForestSource("session-1");

    // Issue 10001 with 10002 under it: two rows.
    clipboard.apply(new ForestAction.Add(new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10001))
      .nextLevel().nextRow(CoreIdentities.issue(10002)).build(), 0, 0, 0));
    assertEquals(2, clipboard.getLatest().getForest().size());

    // a second cut replaces the first one, placed at the top level whatever position was asked for
    clipboard.apply(new ForestAction.Add(CoreIdentities.issue(10003), 77, 0, 0));
    LongArray roots = clipboard.getLatest().getForest().getRoots();
    assertEquals(1, clipboard.getLatest().getForest().size());
    assertEquals(CoreIdentities.issue(10003), rows.getRow(roots.get(0)).getItemId());

    StructureException refused = assertThrows(StructureException.class,
      () -> clipboard.apply(new ForestAction.Remove(roots.get(0) + 2)));
    assertEquals(StructureErrors.UNSUPPORTED_FOREST_SOURCE_OPERATION, refused.getError());

    // clearing answers the update since the version before the clear: the roots removed
    DataVersion before = clipboard.getCurrentVersion();
    VersionedForestUpdate update = clipboards.clear("session-1");
    assertTrue(update.isIncremental());
    List<ForestChange> changes = update.asIncremental().getUpdates();
    assertEquals(1, changes.size());
    // The removal lists exactly the former roots.
    assertEquals(roots, ((ForestChange.Remove) changes.get(0)).getRemovedRows());
    assertTrue(clipboard.getLatest().getForest().isEmpty());
    assertTrue(clipboard.hasUpdate(before));
    // A session with no clipboard gives null rather than an empty update.
    assertNull(clipboards.clear("session-2"));
  }
}
