/*
 * Maps the LEVELING_DATA table, one unlimited-length data string per gantt; the gantt id is the
 * primary key, so each gantt has at most one row.
 */
package com.almworks.structure.gantt.storage.entity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(ResourceLevelingDelaysAO.TABLE)
public interface ResourceLevelingDelaysAO extends RawEntity<Long> {
  String TABLE = "LEVELING_DATA";
  String GANTT_ID = "C_GANTT_ID";
  String DATA = "C_DATA";

  /**
   * Not auto-incremented, so the caller must supply the gantt id when creating the row.
   */
  @PrimaryKey(GANTT_ID)
  long getGanttId();

  @Accessor(DATA)
  @StringLength(StringLength.UNLIMITED)
  String getData();

  @Mutator(DATA)
  void setData(String data);
}
