package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * One change of a history entry: the operation, the rows' forest and their positions (paths and preceding rows)
 * before and after, all encoded; the changes of an entry are read in the order of their ids.
 */
@Preload
@Table(HistoryChangeAO.TABLE)
public interface HistoryChangeAO extends RawEntity<Integer> {
  String TABLE = "HISTORY_CHANGE";

  String ID = "C_ID";
  String HID = "C_HID";
  String OPERATION = "C_OPERATION";
  String FOREST = "C_FOREST";
  String PATH_FROM = "C_PATH_FROM";
  String AFTER_FROM = "C_AFTER_FROM";
  String PATH_TO = "C_PATH_TO";
  String AFTER_TO = "C_AFTER_TO";
  String DIRECTION = "C_DIRECTION";
  String ORIGINAL_ROWS = "C_ORIGINAL_ROWS";

  /**
   * Auto-incremented; the changes of an entry are read in id order, so the ids keep their
   * sequence.
   */
  @AutoIncrement @NotNull @PrimaryKey(ID) @Accessor(ID) int getID();

  /**
   * The history entry this change belongs to; indexed so all changes of an entry can be read.
   */
  @Accessor(HID) @NotNull @Indexed long getHid();

  @Accessor(OPERATION) @NotNull int getOperation();

  /**
   * The encoded columns are nullable and unlimited.
   */
  @Accessor(FOREST) @StringLength(StringLength.UNLIMITED) String getForest();

  @Accessor(PATH_FROM) @StringLength(StringLength.UNLIMITED) String getPathFrom();

  @Accessor(AFTER_FROM) @StringLength(StringLength.UNLIMITED) String getAfterFrom();

  @Accessor(PATH_TO) @StringLength(StringLength.UNLIMITED) String getPathTo();

  @Accessor(AFTER_TO) @StringLength(StringLength.UNLIMITED) String getAfterTo();

  /**
   * Boxed, so the direction may be null.
   */
  @Accessor(DIRECTION) Integer getDirection();

  @Accessor(ORIGINAL_ROWS) @StringLength(StringLength.UNLIMITED) String getOriginalRows();
}
