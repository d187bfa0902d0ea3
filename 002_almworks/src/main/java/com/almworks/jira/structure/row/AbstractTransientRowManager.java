/*
 * Hands out transient row ids from an in-memory counter and rebuilds rows from stored specs, while
 * subclasses do the storing through five abstract hooks. createRow takes the next primary key,
 * stores the spec and the creator id under it, and then maps the key into the transient id range
 * with IdPartitioning. getRow reverses that mapping, rejects ids that are not transient and raises
 * MissingRowException when no spec is stored. The creator-filtered findRows builds its key filter
 * from getCreatorId, so it depends on putCreatorId having been called for each key.
 */
package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;
import java.util.function.LongPredicate;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTransientRowManager extends LifecycleAwareComponent implements TransientRowManager, RowCounter {
  private final ItemResolver myItemResolver;

  /**
   * Holds the last primary key issued. It starts at 0, so the first key is 1, and it doubles as
   * the total row count because nothing here lowers it.
   */
  private final AtomicInteger myLastPK = new AtomicInteger();

  protected AbstractTransientRowManager(ItemResolver itemResolver) {
    myItemResolver = itemResolver;
  }

  protected abstract void putRowSpec(int pk, RowSpec spec);

  protected abstract RowSpec getRowSpec(int pk);

  protected abstract boolean findRows(ItemIdentity itemId, IntPredicate filter, LongPredicate consumer);

  protected abstract void putCreatorId(int pk, long creatorId);

  protected abstract long getCreatorId(int pk);


  @Override
  public final StructureRow getRow(long rowId) throws MissingRowException {
    return getRow(rowId, null);
  }

  @Override
  public final StructureRow getRow(long rowId, Boolean itemVisible) throws MissingRowException {
    if (!IdPartitioning.isTransientId(rowId))
      throw new IllegalArgumentException(rowId + " is not a transient row id");

    RowSpec spec = getRowSpec(IdPartitioning.fromIdToTransient(rowId));
    if (spec == null) {
      throw new MissingRowException(rowId);
    }
    return createStructureRow(rowId, spec, itemVisible);
  }

  @NotNull
  protected TransientRow createStructureRow(long rowId, RowSpec spec, Boolean itemVisible) {
    return new TransientRow(PrecheckedRow.createRow(rowId, spec.itemId, spec.semantics, myItemResolver, itemVisible),
            spec.creatorId, spec.originalId);
  }

  @Override
  public boolean findRows(ItemIdentity itemId, LongPredicate consumer) {
    // A null filter passes every key indexed for the item on to the consumer.
    return findRows(itemId, null, consumer);
  }

  @Override
  public boolean findRows(ItemIdentity itemId, long creatorId, LongPredicate consumer) {
    return findRows(itemId, pk -> creatorId == getCreatorId(pk), consumer);
  }

  @Override
  public final long createRow(@NotNull ItemIdentity itemId, long semantics, long creatorId, long originalId) {
    RowSpec spec = new RowSpec(itemId, semantics, creatorId, originalId);
    // incrementAndGet keeps keys unique across concurrent callers, and the spec and the creator id
    // are stored under the same key.
    int pk = myLastPK.incrementAndGet();
    putRowSpec(pk, spec);
    putCreatorId(pk, creatorId);
    return IdPartitioning.toIdFromTransient(pk);
  }

  @Override
  public int getTotalRowCount() {
    // Counts every key ever issued, including those whose spec the subclass failed to store.
    return myLastPK.get();
  }
}
