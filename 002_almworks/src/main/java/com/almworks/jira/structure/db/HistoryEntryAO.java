package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A history entry of a structure: its id holds the structure and the version; who made it, when, and through which
 * synchronizer, if any.
 */
@Preload
@Table(HistoryEntryAO.TABLE)
public interface HistoryEntryAO extends RawEntity<Long> {
  String TABLE = "HISTORY";

  String ID = "C_ID";
  String PREV_VERSION = "C_PREV_VERSION";
  String TIMESTAMP = "C_TIMESTAMP";
  String USER_KEY = "C_USER_KEY";
  String SYNCHRONIZER = "C_SYNCHRONIZER";

  /**
   * Not auto-incremented: the id is made from the structure and the version.
   */
  @PrimaryKey(ID) @Accessor(ID) long getID();

  @Accessor(PREV_VERSION) @NotNull int getPrevVersion();

  @Accessor(TIMESTAMP) @NotNull @Indexed long getTimestamp();

  /**
   * Nullable, capped at 190 characters and indexed.
   */
  @Accessor(USER_KEY) @StringLength(190) @Indexed String getUserKey();

  /**
   * Null when the change was not made through a synchronizer.
   */
  @Accessor(SYNCHRONIZER) Long getSynchronizer();
}
