package com.almworks.jira.structure.api.effectbatch;

import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.func.LongToLong;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.forest.raw.Forest;

import org.jetbrains.annotations.Nullable;

/**
 * Rows to put back into a forest when a batch of effects is undone or redone: forests to insert
 * under given parents, how row ids were replaced, and which generator takes over each row (as a
 * function of the row id: the row's own generator if known, otherwise the default one).
 */
public class RowsToReplace implements LongToLong {
  /**
   * Parent row id to the forest to put under it.
   */
  @Nullable
  public LongObjMap<Forest> forests;
  /**
   * Old row id to new row id.
   */
  @Nullable
  public LongLongMap replacements;
  /**
   * Row id to the id of the generator row that takes it over.
   */
  @Nullable
  public LongLongMap replacingGenerators;
  /**
   * Returned by invoke for rows that have no entry in replacingGenerators.
   */
  private final long myDefaultGeneratorId;

  public RowsToReplace(@Nullable LongObjMap<Forest> forests, @Nullable LongLongMap replacements, long defaultGeneratorId,
    @Nullable LongLongMap replacingGenerators)
  {
    this.forests = forests;
    this.replacements = replacements;
    this.replacingGenerators = replacingGenerators;
    myDefaultGeneratorId = defaultGeneratorId;
  }

  /**
   * Shortcut for a single forest under one parent. A null forest leaves forests null, and a null
   * default generator becomes 0.
   */
  public RowsToReplace(@Nullable Forest forest, long under, @Nullable LongLongMap replacements, @Nullable Long defaultGeneratorId,
    @Nullable LongLongMap replacingGenerators)
  {
    this(forest == null ? null : LongObjHppcOpenHashMap.createFrom(new long[]{under}, new Forest[]{forest}), replacements,
      defaultGeneratorId == null ? 0 : defaultGeneratorId, replacingGenerators);
  }

  /**
   * @return the generator row that takes over the row
   */
  @Override
  public long invoke(long rowId) {
    // Read once, because the field is public and may be reassigned; containsKey and get must see
    // the same map.
    LongLongMap generators = replacingGenerators;
    // An explicit entry wins, even one mapped to 0. With {5→9} and a default of 3, invoke(5) is 9
    // and invoke(6) is 3.
    return generators != null && generators.containsKey(rowId) ? generators.get(rowId) : myDefaultGeneratorId;
  }
}
