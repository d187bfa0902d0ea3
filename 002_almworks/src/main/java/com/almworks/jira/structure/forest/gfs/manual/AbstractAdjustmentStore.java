/*
 * Base store that caches each structure's adjustment list and turns lists of AdjustmentChange into
 * edits on it. The cache loader calls the subclass's loadAdjustments. applyChanges runs a
 * ChangeApplier visitor inside the subclass's txn. The applier bumps a version counter in
 * StructureAdjustments once per change, and that counter also supplies ids for new adjustments.
 * Serialization and the per-structure size limit are shared with subclasses.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.StructureOwnedItemType;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAdjustmentStore implements ManualAdjustmentStore, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(AbstractAdjustmentStore.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private final ItemTypeRegistry myItemTypeRegistry;
  private final ExtensionService myExtensionService;
  /**
   * Keyed by structure id; an empty Optional is cached for structures without adjustments, so
   * repeated misses do not hit storage.
   */
  protected final Cache<Long, Optional<List<Adjustment>>> myAdjustmentsCache;
  /**
   * Read once from the dark feature, defaulting to 2000; subclasses compare the list size after an
   * edit against it.
   */
  protected final StrongLazyReference<Integer> myMaxAdjustmentsPerStructure;

  protected AbstractAdjustmentStore(ItemTypeRegistry itemTypeRegistry, ExtensionService extensionService,
      SyncToolsFactory syncToolsFactory)
  {
    myItemTypeRegistry = itemTypeRegistry;
    myExtensionService = extensionService;
    myAdjustmentsCache =
        syncToolsFactory.getCache("manualAdjustments", CommonCacheSettings.slowlyExpiring("structure.manualAdjustments.cache.timeout"),
            key -> loadAdjustments(key));
    myMaxAdjustmentsPerStructure = StrongLazyReference.create(() -> DarkFeatures
        .getInteger("structure.gfs.manualAdjustments.maxAdjustmentsPerStructure", 2000));
  }


  @Nullable
  @Override
  public ManualAdjustments getAdjustments(long structureId) {
    // Returns null both when the structure has no adjustments and when loading failed; a load
    // failure is only logged, not rethrown.
    List<Adjustment> adjustments = null;
    try {
      adjustments = myAdjustmentsCache.get(structureId).orElse(null);
    } catch (Cache.LoadException e) {
      considerateLogger.warn("getAdjustments:" + structureId,
          "Error loading adjustments for structure " + structureId, e);
    }
    return adjustments == null ? null : new ManualAdjustments(adjustments);
  }

  @Override
  public void clearCaches() {
    myAdjustmentsCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {

  }

  @NotNull
  protected abstract Optional<List<Adjustment>> loadAdjustments(@NotNull Long structureId);


  @Override
  public void applyChanges(long structureId, @NotNull List<AdjustmentChange> changes) {
    // An empty change list returns before txn, so no write happens and the version is not bumped.
    if (changes.isEmpty()) {
      return;
    }
    txn(structureId, state -> {
      ChangeApplier applier = new ChangeApplier(structureId, state);
      changes.forEach(applier::apply);
    });
  }

  protected abstract void txn(long structureId, @NotNull Consumer<StructureAdjustments> txn);

  @NotNull
  protected List<Adjustment> deserialize(long structureId, String serialized) {
    try {
      return AdjustmentSerializer.deserialize(serialized, myItemTypeRegistry);
    } catch (RuntimeException e) {
      considerateLogger.warn("deserialize:" + structureId,
          "Error deserializing adjustments for structure " + structureId, e);
      throw e;
    }
  }

  @Nullable
  protected String serialize(List<Adjustment> adjustments) {
    return AdjustmentSerializer.serialize(adjustments, myItemTypeRegistry);
  }

  /**
   * Working copy for one txn attempt: oldVersion is the version read from storage, and newVersion
   * rises by one per applied change. For example, a row at version 5 with three changes ends at
   * version 8.
   */
  protected static class StructureAdjustments {
    public final int oldVersion;
    private int newVersion;
    @NotNull
    public final List<Adjustment> adjustments;

    public StructureAdjustments(int version, @NotNull List<Adjustment> adjustments) {
      oldVersion = version;
      newVersion = version;
      this.adjustments = adjustments;
    }

    public int newVersion() { return newVersion; }
  }


  /**
   * Applies changes to a StructureAdjustments and keeps myUsedOwnedItems in step. This set holds
   * the owned items with long ids that the current Add adjustments reference. It starts from the
   * stored list, and removed or replaced adjustments take their items out of it.
   */
  private class ChangeApplier implements AdjustmentChange.Visitor {
    private final long myStructureId;
    @NotNull
    private final StructureAdjustments myState;
    @NotNull
    private final ExtensionService.StructureItemTypes myItemTypes;
    @NotNull
    private final Set<ItemIdentity> myUsedOwnedItems;

    public ChangeApplier(long structureId, @NotNull StructureAdjustments state) {
      myStructureId = structureId;
      myState = state;
      myItemTypes = myExtensionService.getStructureItemTypes();
      myUsedOwnedItems = getUsedOwnedItems();
    }

    @Override
    public void visit(@NotNull AdjustmentChange.Add change) {
      Adjustment adjustment = change.getAdjustment();
      // New adjustments take the current newVersion as their id. For example, with version 5 the
      // second change in a batch sees 7 and so gets id 7. This stays above every version stored so
      // far.
      if (adjustment.getId() <= 0) {
        adjustment.setId(myState.newVersion());
        myState.adjustments.add(getOwnedAdjustment(adjustment));
      } else {
        // An Add whose id is already in the list is ignored; one whose id is absent is re-added
        // with that id.
        int index = indexOf(myState.adjustments, adjustment.getId());
        if (index < 0) {
          myState.adjustments.add(getOwnedAdjustment(adjustment));
          assert myState.newVersion() > adjustment.getId() : "Don't add new adjustments with IDs, this is only for undo/redo";
          // Raises the counter to at least the re-added id, so later generated ids cannot reuse it
          // even when the assertion is disabled.
          myState.newVersion = Math.max(myState.newVersion, adjustment.getId());
        }
      }
    }

    @Override
    public void visit(@NotNull AdjustmentChange.Remove change) {
      int index = indexOf(myState.adjustments, change.getAdjustment().getId());
      if (index >= 0) {
        // An unknown id is ignored; otherwise the removed adjustment's owned items are dropped
        // from the used set.
        collectUsedOwnedItems(myState.adjustments.remove(index), myUsedOwnedItems::remove);
      }
    }

    @Override
    public void visit(@NotNull AdjustmentChange.Replace change) {
      // Matches on the new adjustment's id; if no adjustment has that id, the new one is appended
      // instead of replacing anything.
      int index = indexOf(myState.adjustments, change.getNewAdjustment().getId());
      if (index >= 0) {
        collectUsedOwnedItems(myState.adjustments.get(index), myUsedOwnedItems::remove);
        myState.adjustments.set(index, getOwnedAdjustment(change.getNewAdjustment()));
      } else {
        myState.adjustments.add(getOwnedAdjustment(change.getNewAdjustment()));
      }
    }

    @Override
    public void visit(@NotNull AdjustmentChange.Move move) {
      int adjId = move.getAdjustment().getId();
      // A null newAfter becomes id 0 and is passed to moveElementAfter as anchor index -1; an
      // unknown adjustment or anchor id leaves the list unchanged.
      int after = move.getNewAfter() == null ? 0 : move.getNewAfter().getId();
      int index = indexOf(myState.adjustments, adjId);
      if (index >= 0) {
        if (after == 0) {
          Util.moveElementAfter(myState.adjustments, index, -1);
        } else {
          int afterIndex = indexOf(myState.adjustments, after);
          if (afterIndex >= 0) {
            Util.moveElementAfter(myState.adjustments, index, afterIndex);
          }
        }
      }
    }

    @Override
    public void visit(@NotNull AdjustmentChange.Expect expect) {}

    @NotNull
    private Set<ItemIdentity> getUsedOwnedItems() {
      Set<ItemIdentity> result = new ItemIdentitySet();
      for (Adjustment a : myState.adjustments) {
        collectUsedOwnedItems(a, result::add);
      }
      return result;
    }

    private void collectUsedOwnedItems(@NotNull Adjustment adjustment, @NotNull Consumer<ItemIdentity> sink) {
      if (adjustment instanceof Adjustment.Add) {
        ItemForest fragment = ((Adjustment.Add) adjustment).getFragment();
        for (LongIterator it : fragment.getForest().getRows()) {
          ItemIdentity itemId = fragment.getRow(it.value()).getItemId();
          StructureItemType<?> itemType = myItemTypes.getItemType(itemId);
          // Only owned item types with long ids count; other rows in the fragment are skipped.
          if (itemType instanceof StructureOwnedItemType && itemId.isLongId()) {
            sink.accept(itemId);
          }
        }
      }
    }

    @NotNull
    private Adjustment getOwnedAdjustment(@NotNull Adjustment adjustment) {
      if (adjustment instanceof Adjustment.Add) {
        Adjustment.Add add = (Adjustment.Add) adjustment;
        ItemForest fragment = add.getFragment();
        ItemForest ownedFragment = getOwnedFragment(fragment);
        // Identity check: a new Add carrying the original id, under, after and before is built
        // only when the util returned a different fragment object.
        if (ownedFragment != fragment) {
          Adjustment.Add owned = new Adjustment.Add(ownedFragment, add.getUnder(), add.getAfter(), add.getBefore());
          owned.setId(adjustment.getId());
          return owned;
        }
      }
      return adjustment;
    }

    @NotNull
    private ItemForest getOwnedFragment(@NotNull ItemForest fragment) {
      try {
        return AdjustmentUtil.getOwnedFragment(fragment, myStructureId, myUsedOwnedItems, null, myItemTypes);
      } catch (StructureException e) {
        // Wrapped in an unchecked exception so it can escape the Consumer passed to txn.
        throw new StorageSubsystemException(e);
      }
    }

    /**
     * Linear scan returning the first adjustment with the id, or -1 when none matches.
     */
    private int indexOf(@NotNull List<Adjustment> adjustments, int adjId) {
      for (int i = 0; i < adjustments.size(); i++) {
        if (adjustments.get(i).getId() == adjId) {
          return i;
        }
      }
      return -1;
    }

    public void apply(@NotNull AdjustmentChange change) {
      // Increments before dispatch, so an Add in this change already sees the bumped value as its
      // id.
      myState.newVersion++;
      change.accept(this);
    }
  }
}
