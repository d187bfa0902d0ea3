/*
 * Declares the Active Objects entity behind the BASELINE table: a named snapshot per gantt with
 * its creator, timestamp and an unlimited-length JSON payload. It also implements
 * BaselinePermissionSubject, so id, gantt id and creator can feed permission checks.
 */
package com.almworks.structure.gantt.storage.entity;

import com.almworks.structure.gantt.baseline.BaselinePermissionSubject;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Only these four columns are preloaded, so listing baselines skips the potentially large DATA
 * column until getDataJSON is called.
 */
@Preload({
  BaselineAO.GANTT_ID,
  BaselineAO.NAME,
  BaselineAO.CREATOR,
  BaselineAO.TIMESTAMP
})
@Table(BaselineAO.TABLE)
public interface BaselineAO extends
    RawEntity<Long>,
    BaselinePermissionSubject {
  String TABLE = "BASELINE";

  String ID = "C_ID";
  String GANTT_ID = "C_GANTT_ID";
  String NAME = "C_NAME";
  String TIMESTAMP = "C_TIMESTAMP";
  String CREATOR = "C_CREATOR";
  String DATA = "C_DATA";

  @Override
  @AutoIncrement
  @NotNull @PrimaryKey(ID)
  long getId();

  // Indexed because baselines are looked up per gantt.
  @Override
  @Accessor(GANTT_ID)
  @Indexed @NotNull
  long getGanttId();

  @Accessor(NAME)
  @StringLength(190)
  String getName();

  @Mutator(NAME)
  void setName(String name);

  @Accessor(TIMESTAMP)
  @NotNull
  long getTimestamp();

  @Mutator(TIMESTAMP)
  void setTimestamp(long timestamp);

  @Override
  @Accessor(CREATOR)
  @NotNull
  @StringLength(190)
  @org.jetbrains.annotations.NotNull
  String getCreator();

  @Mutator(CREATOR)
  void setCreator(String creator);

  @Accessor(DATA)
  @StringLength(StringLength.UNLIMITED)
  String getDataJSON();

  @Mutator(DATA)
  void setDataJSON(String dataJSON);
}
