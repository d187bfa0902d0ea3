package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A shared perspective: its spec and when it was last opened (epoch milliseconds). Ids are drawn at random by the
 * writer, so that a perspective link does not tell how many there are.
 */
@Preload
@Table(PerspectiveAO.TABLE)
public interface PerspectiveAO extends RawEntity<Long> {
  String TABLE = "PERSPECTIVE";

  String ID = "C_ID";
  String LAST_USED = "C_LAST_USED";
  String SPEC = "C_SPEC";

  /**
   * Not auto-incremented: the writer draws ids at random, so links do not reveal how many
   * perspectives exist.
   */
  @PrimaryKey(ID) @Accessor(ID) long getId();

  /**
   * Indexed, so perspectives can be selected by last use.
   */
  @Accessor(LAST_USED) @Indexed long getLastUsed();
  @Mutator(LAST_USED) void setLastUsed(long lastUsed);

  @Accessor(SPEC) @NotNull @StringLength(StringLength.UNLIMITED) String getSpec();
}
