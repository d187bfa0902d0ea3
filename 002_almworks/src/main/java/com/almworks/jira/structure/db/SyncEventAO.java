/*
 * Active Objects entity for the SYNC_EVENT table, where each row has a generated id and stores an
 * integer type, a required unlimited-length data string, a timestamp, and an optional sync
 * instance id.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Contains information about all sync events.
 */
@Table(SyncEventAO.TABLE)
@Preload
public interface SyncEventAO extends Entity {
  String TABLE = "SYNC_EVENT";

  String TYPE = "C_TYPE";
  String DATA = "C_DATA";
  String TIMESTAMP = "C_TIMESTAMP";
  String SYNC_INSTANCE_ID = "C_SYNC_INSTANCE";

  @Accessor(TYPE)
  @NotNull
  int getType();

  @Accessor(DATA)
  @StringLength(StringLength.UNLIMITED)
  @NotNull
  String getData();

  @Accessor(TIMESTAMP)
  @NotNull
  long getTimestamp();

  @Accessor(SYNC_INSTANCE_ID)
  Long getSyncInstanceId();
}
