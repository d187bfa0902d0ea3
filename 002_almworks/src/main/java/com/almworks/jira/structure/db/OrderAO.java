package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A manual sorter's stored order of the items under one parent path: keyed by "generatorId.path", the serialized
 * item identities joined by commas ("-" for none).
 */
@Preload
@Table(OrderAO.TABLE)
public interface OrderAO extends RawEntity<Integer> {
  String TABLE = "MANUAL_ORDER";
  String ID = "C_ID";

  String SORTER_ID = "C_SORTER_ID";
  String KEY = "C_KEY";
  String ORDERING = "C_ORDERING";

  @AutoIncrement @NotNull @PrimaryKey(ID) @Accessor(ID) int getID();

  @Accessor(SORTER_ID) long getSorterId();

  /**
   * Holds "generatorId.path", capped at 450 characters.
   */
  @Accessor(KEY) @NotNull @StringLength(450) String getKey();

  /**
   * Serialized item identities joined by commas, or "-" when there are none.
   */
  @Accessor(ORDERING) @StringLength(StringLength.UNLIMITED) String getOrdering();
  @Mutator(ORDERING) void setOrdering(String ordering);
}
