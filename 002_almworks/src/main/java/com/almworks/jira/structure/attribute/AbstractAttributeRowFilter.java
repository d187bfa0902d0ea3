/*
 * Decides which requested rows the current user may not see, so that their attribute values are
 * withheld. A factory returns a pass-through filter when security is overridden. Otherwise it
 * returns a filter backed by a row retriever or by an item forest. Each filter checks a row at
 * most once and adds hidden rows to an ever-growing invisible set. A row is hidden if its item
 * does not resolve, if it was made by a sub-structure generator whose structure the user cannot
 * view, or if the access cache denies it. Per-row results for the generator and structure checks
 * are memoized in maps that live as long as the filter.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.attribute.AttributeValuesReceiver;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowRetriever;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.SubStructureDriver;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.lang.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractAttributeRowFilter implements AttributeRowFilter {
  private static final Logger logger = LoggerFactory.getLogger(AbstractAttributeRowFilter.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  @NotNull final ForestAccessCache myForestAccessCache;
  /**
   * Rows are added here before their visibility is evaluated, in getUncheckedRows, so a row is
   * never sent to the access checks twice.
   */
  private final WritableLongSet myCheckedRows = new LongOpenHashSet();
  /**
   * Accumulates every row that has passed through filterRequestedRows; isRowRequestedAndVisible
   * reads only this set.
   */
  private final WritableLongSet myRequestedVisibleRows = new LongOpenHashSet();
  private final boolean mySubstructureCheckRequired;
  @NotNull private final StructureManager myStructureManager;
  @NotNull protected final RowRetriever myRowRetriever;
  /**
   * Memo of creator or original row id to its unavailability result. It is seeded with 0 → false,
   * so a zero creator id resolves as available without fetching a row.
   */
  @NotNull private final Map<Long, Boolean> myUnavailabilityCheckedRows = new HashMap<>();
  /**
   * Creator rows found not to be sub-structure generators; they always yield "available" and are
   * not looked up again.
   */
  private final WritableLongSet myIntermediateGenerators = new LongOpenHashSet();

  /**
   * Grows monotonically; rows are never removed, so once hidden a row stays hidden for this
   * filter's lifetime.
   */
  protected final WritableLongSet myInvisibleRows = new LongOpenHashSet();

  private AbstractAttributeRowFilter(@NotNull ForestAccessCache forestAccessCache, RowRetriever rowRetriever,
    StructureManager structureManager, boolean substructureCheckRequired)
  {
    myForestAccessCache = forestAccessCache;
    mySubstructureCheckRequired = substructureCheckRequired;
    myRowRetriever = rowRetriever;
    myStructureManager = structureManager;
    myUnavailabilityCheckedRows.put(0L, false);
  }

  /**
   * When security is overridden, the forest access cache, retriever and manager are ignored
   * entirely.
   */
  static AttributeRowFilter getAttributeRowFilter(@NotNull ForestAccessCache forestAccessCache,
    @NotNull RowRetriever rowRetriever, @NotNull StructureManager structureManager, boolean substructureCheckRequired)
  {
    if (StructureAuth.isSecurityOverridden()) {
      return new SecurityOverriddenARF();
    } else {
      return new ForestBackedARF(forestAccessCache, rowRetriever, structureManager, substructureCheckRequired);
    }
  }

  /**
   * Same as the other factory, but visibility is resolved through the given item forest and
   * item-level access checks instead of row-level ones.
   */
  static AttributeRowFilter getAttributeRowFilter(@NotNull ForestAccessCache forestAccessCache,
    @NotNull ItemForest itemForest, @NotNull RowRetriever rowRetriever,
    @NotNull StructureManager structureManager, boolean substructureCheckRequired)
  {
    if (StructureAuth.isSecurityOverridden()) {
      return new SecurityOverriddenARF();
    } else {
      return new ItemForestBackedARF(forestAccessCache, itemForest, rowRetriever, structureManager,
        substructureCheckRequired);
    }
  }

  /**
   * Excludes all rows known to be invisible, not just rows found in this call, and passes the
   * whole accumulated invisible set to the receiver whenever it is non-empty. The surviving rows
   * are recorded as requested and visible.
   */
  @Override
  public LongList filterRequestedRows(@NotNull LongList rows, @Nullable AttributeValuesReceiver receiver) {
    checkNewAndRegisterInvisibleRows(rows);
    if (!myInvisibleRows.isEmpty()) {
      rows = AttributeUtil.excludeRows(rows, myInvisibleRows);
      if (receiver != null)
        receiver.receiveInaccessibleRows(myInvisibleRows);
    }
    myRequestedVisibleRows.addAll(rows);
    return rows;
  }

  protected abstract void checkNewAndRegisterInvisibleRows(@NotNull LongIterable rows);

  @Override
  public boolean isRowRequestedAndVisible(long rowId) {
    return myRequestedVisibleRows.contains(rowId);
  }

  @Override
  public void checkNewRowsVisibility(@NotNull LongIterable rows) {
    checkNewAndRegisterInvisibleRows(rows);
  }

  /**
   * Row id -1 is never invisible. Any other id must already have gone through
   * checkNewAndRegisterInvisibleRows, which the assertion enforces when assertions are on.
   */
  @Override
  public boolean isInvisible(long rowId) {
    if (rowId == -1)
      return false;
    assert myCheckedRows.contains(rowId) : rowId + " " + myCheckedRows + " " + myInvisibleRows;
    return myInvisibleRows.contains(rowId);
  }

  /**
   * Returns only the rows seen for the first time, and marks them as checked as a side effect; -1
   * is skipped. Example: input [5, 7, -1] with 7 already checked gives {5}. Returns null instead
   * of an empty set when nothing is new, so callers can skip all work.
   */
  @Nullable
  WritableLongSet getUncheckedRows(@NotNull LongIterable rows) {
    LongOpenHashSet uncheckedRows = null;
    for (LongIterator ii : rows) {
      final long row = ii.value();
      if (row == -1)
        continue;
      if (!myCheckedRows.include(row))
        continue;
      if (uncheckedRows == null)
        uncheckedRows = new LongOpenHashSet();
      uncheckedRows.add(row);
    }
    return uncheckedRows;
  }

  /**
   * Issue items count as existing without being loaded; any other item must resolve to a non-null
   * object.
   */
  private static boolean checkItemExistent(@NotNull final StructureRow row) {
    return CoreIdentities.isIssue(row.getItemId()) || row.getItem(Object.class) != null;
  }

  private static ApplicationUser getCurrentUser() {
    return StructureAuth.getUser();
  }

  /**
   * Applies only when the substructure check is enabled and the row passes isFilterableRow. A row
   * with a non-zero original id is judged first by its original row, recursively. It is then
   * judged by its creator row, and either path marking it unavailable hides it.
   */
  protected boolean isRowFromUnavailableStructure(StructureRow row) {
    if (mySubstructureCheckRequired && isFilterableRow(row)) {
      long originalId = TransientRow.getOriginalId(row);
      if (originalId != 0) {
        if (checkOriginalsCreator(originalId)) return true;
      }
      return isUnavailableSubstructure(TransientRow.getCreatorId(row));
    }
    return false;
  }

  private boolean checkOriginalsCreator(long originalRowId) {
    Boolean alreadyChecked = myUnavailabilityCheckedRows.get(originalRowId);
    if (alreadyChecked != null) return alreadyChecked;
    try {
      // This successful result is not stored under originalRowId; memoization happens further down
      // in isUnavailableSubstructure for the creator id.
      return isRowFromUnavailableStructure(myRowRetriever.getRow(originalRowId));
    } catch (MissingRowException e) {
      considerateLogger.warn("AttributeRowFilter.MissingRowException", "cannot make check for originalRowId: " +
        originalRowId + " is not found");
      // A missing original is logged through the rate-limiting logger and cached as available, so
      // later rows sharing it skip the lookup.
      myUnavailabilityCheckedRows.put(originalRowId, false);
      return false;
    }
  }

  /**
   * Resolves the creator row to a sub-structure driver. Creators without one are remembered in
   * myIntermediateGenerators and count as available. A missing creator row is cached as available.
   */
  private boolean isUnavailableSubstructure(long creatorRowId) {
    Boolean alreadyChecked = myUnavailabilityCheckedRows.get(creatorRowId);
    if (alreadyChecked != null) return alreadyChecked;
    if (!myIntermediateGenerators.contains(creatorRowId)) {
      try {
        Optional<SubStructureDriver> subStructureDriver = getSubStructureDriver(myRowRetriever.getRow(creatorRowId));
        if (!subStructureDriver.isPresent()) {
          myIntermediateGenerators.add(creatorRowId);
          return false;
        } else {
          final boolean isUnavailable = isUnavailableStructure(subStructureDriver.get());
          // Only sub-structure results and missing rows are stored in this map; non-sub-structure
          // creators go to the separate set.
          myUnavailabilityCheckedRows.put(creatorRowId, isUnavailable);
          return isUnavailable;
        }
      } catch (MissingRowException e) {
        considerateLogger.warn("AttributeRowFilter.MissingRowException", "cannot make check for row creatorRowId: " +
          creatorRowId + " is not found");
        myUnavailabilityCheckedRows.put(creatorRowId, false);
      }
    }
    return false;
  }

  /**
   * Only transient row ids with semantics 0, 3 or 4 are subject to the sub-structure check; every
   * other row counts as available here.
   */
  private boolean isFilterableRow(StructureRow row) {
    long rowSemantics = row.getSemantics();
    return IdPartitioning.isTransientId(row.getRowId()) &&
      (rowSemantics == 0 ||
      rowSemantics == 4 ||
      rowSemantics == 3);

  }

  /**
   * Empty unless the row is a generator whose item resolves to a SubStructureDriver instance.
   */
  private Optional<SubStructureDriver> getSubStructureDriver(StructureRow row) {
    if (!StructureRows.isGenerator(row)) return Optional.empty();
    GeneratorDriver<?> driver = row.getItem(GeneratorDriver.class);
    return (driver == null || !(driver instanceof SubStructureDriver)) ?
      Optional.empty() : Optional.of((SubStructureDriver) driver);
  }

  /**
   * A structure id of 0 is treated as available. Otherwise the structure is unavailable unless the
   * current user's permission includes VIEW.
   */
  protected boolean isUnavailableStructure(@NotNull SubStructureDriver driver) {
    final long structureId = driver.getStructureId();
    if (structureId != 0) {
      PermissionLevel permission = myStructureManager.getStructurePermission(structureId, getCurrentUser());
      return !permission.includes(PermissionLevel.VIEW);
    }
    return false;
  }

  /**
   * Used when security is overridden: every row is visible and nothing is tracked, so no check is
   * ever performed.
   */
  private static final class SecurityOverriddenARF implements AttributeRowFilter {
    @Override
    public LongList filterRequestedRows(@NotNull LongList rows,
      @Nullable AttributeValuesReceiver receiver)
    {
      return rows;
    }

    @Override
    public boolean isRowRequestedAndVisible(long rowId) {
      return true;
    }

    @Override
    public boolean isInvisible(long rowId) {
      return false;
    }

    @Override
    public void checkNewRowsVisibility(@NotNull LongIterable rows) {
    }
  }

  private static final class ForestBackedARF extends AbstractAttributeRowFilter {
    private ForestBackedARF(@NotNull ForestAccessCache forestAccessCache, @NotNull RowRetriever rowRetriever,
      @NotNull StructureManager structureManager, boolean substructureCheckRequired)
    {
      super(forestAccessCache, rowRetriever, structureManager, substructureCheckRequired);
    }

    @Override
    protected void checkNewAndRegisterInvisibleRows(@NotNull LongIterable rows) {
      final WritableLongSet uncheckedRows = getUncheckedRows(rows);
      if (uncheckedRows != null) {
        final WritableLongSet newInvisibleRows = new LongOpenHashSet();
        // Rows are hidden here if their item is missing or they come from an unavailable
        // structure. newInvisibleRows is also passed as the second argument, so any ids the
        // retriever writes there are hidden too.
        myRowRetriever.scanAllRows(uncheckedRows, newInvisibleRows, row -> {
          if (!checkItemExistent(row))
            newInvisibleRows.add(row.getRowId());
          else if (isRowFromUnavailableStructure(row)) {
              newInvisibleRows.add(row.getRowId());
          }
        });
        // Rows already found invisible are removed so that the access cache only evaluates the
        // rows still in doubt.
        uncheckedRows.removeAll(newInvisibleRows);
        newInvisibleRows.addAll(
          myForestAccessCache.getInvisibleRows(uncheckedRows.iterator(), getCurrentUser()));
        myInvisibleRows.addAll(newInvisibleRows);
      }
    }
  }

  /**
   * Variant that reads rows from an item forest and checks access per item rather than per row.
   * Rows sharing one denied item are all hidden at once.
   */
  private static final class ItemForestBackedARF extends AbstractAttributeRowFilter {
    @NotNull final ItemForest myItemForest;

    private ItemForestBackedARF(@NotNull ForestAccessCache forestAccessCache, @NotNull ItemForest itemForest,
      @NotNull RowRetriever rowRetriever, @NotNull StructureManager structureManager, boolean substructureCheckRequired)
    {
      super(forestAccessCache, rowRetriever, structureManager, substructureCheckRequired);
      myItemForest = itemForest;
    }

    @Override
    protected void checkNewAndRegisterInvisibleRows(@NotNull LongIterable rows) {
      final WritableLongSet uncheckedRows = getUncheckedRows(rows);
      if (uncheckedRows != null) {
        // First pass: rows with missing items or from unavailable structures become invisible, and
        // the items of the remaining rows are collected for the access check.
        final Pair<ItemIdentitySet, WritableLongSet> itemsAndInvisibleRows = getItemsAndInvisibleRows(uncheckedRows);
        final ItemIdentitySet items = itemsAndInvisibleRows.first();
        final WritableLongSet newInvisibleRows = itemsAndInvisibleRows.second();
        uncheckedRows.removeAll(newInvisibleRows);
        // Second pass: rows still in doubt are hidden if their item is denied by the access cache.
        collectInvisibleItems(uncheckedRows, items, newInvisibleRows);
        myInvisibleRows.addAll(newInvisibleRows);
      }
    }

    /**
     * Rows that fail either check land in the invisible set instead of contributing their item.
     * The same set is passed as the second argument to scanAllRows.
     */
    @NotNull
    private Pair<ItemIdentitySet, WritableLongSet> getItemsAndInvisibleRows(@NotNull LongSet uncheckedRows) {
      ItemIdentitySet items = new ItemIdentitySet();
      final WritableLongSet newInvisibleRows = new LongOpenHashSet();
      myItemForest.scanAllRows(uncheckedRows, newInvisibleRows, row -> {
        if (checkItemExistent(row) && !isRowFromUnavailableStructure(row)) {
          items.add(row.getItemId());
        } else
          newInvisibleRows.add(row.getRowId());
      });
      return Pair.of(items, newInvisibleRows);
    }

    /**
     * Makes one access-cache call for all collected items. Rows are rescanned only when at least
     * one item is denied.
     */
    private void collectInvisibleItems(@NotNull final LongSet uncheckedRows, @NotNull final ItemIdentitySet items,
      @NotNull final LongCollector newInvisibleRows)
    {
      final ItemIdentitySet deniedItems = myForestAccessCache.getInvisibleItems(items, getCurrentUser());
      if (!deniedItems.isEmpty()) {
        // Only existing rows are scanned here; rows with denied items become invisible.
        myItemForest.scanAllExistingRows(uncheckedRows, row -> {
          if (deniedItems.contains(row.getItemId()))
            newInvisibleRows.add(row.getRowId());
        });
      }
    }
  }
}
