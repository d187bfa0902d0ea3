/*
 * Active Objects entity for the SYNC_AUDIT_RECORD table, where each row has a generated id and
 * stores a sync instance, a module key of at most 190 characters, a structure id, a timestamp, a
 * group id and an unlimited-length data string. The sync instance and timestamp columns are
 * indexed, so lookups by either avoid full scans.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table(SyncAuditRecordAO.TABLE)
@Preload
public interface SyncAuditRecordAO extends Entity {
  String TABLE = "SYNC_AUDIT_RECORD";

  String SYNC_INSTANCE = "C_SYNC_INSTANCE";
  String SYNC_MODULE_KEY = "C_SYNC_MODULE_KEY";
  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String TIMESTAMP = "C_TIMESTAMP";
  String GROUP_ID = "C_GROUP_ID";
  String DATA = "C_DATA";

  /**
   * The interface declares only accessors, so these columns cannot be changed through it after a
   * row is created.
   */
  @Accessor(SYNC_INSTANCE)
  @Indexed
  @NotNull
  long getSyncInstance();

  @Accessor(SYNC_MODULE_KEY)
  @StringLength(190)
  String getSyncModuleKey();

  @Accessor(STRUCTURE_ID)
  long getStructureId();

  @Accessor(TIMESTAMP)
  @Indexed
  @NotNull
  long getTimestamp();

  @Accessor(GROUP_ID)
  @NotNull
  int getGroupId();

  @Accessor(DATA)
  @StringLength(StringLength.UNLIMITED)
  String getData();
}
