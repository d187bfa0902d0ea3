package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * One encoded forest change; its id holds the structure and the version it leads to.
 */
@Preload
@Table(ForestChangeAO.TABLE)
public interface ForestChangeAO extends RawEntity<Long> {
  String TABLE = "FOREST_CHANGE";

  String ID = "C_ID";
  String CHANGE = "C_CHANGE";

  /**
   * Not auto-incremented: the id is made from the structure and the version this change leads to.
   */
  @PrimaryKey(ID) @Accessor(ID) long getID();

  @Accessor(CHANGE) @NotNull @StringLength(StringLength.UNLIMITED) String getChange();
}
