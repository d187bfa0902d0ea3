/*
 * Maps audit records of sync activity. Each row holds the sync instance and module key, the
 * structure id, a timestamp, a group id and unbounded data text. Only accessors are declared, so
 * every value is supplied when the row is created. The sync instance and timestamp columns are
 * indexed for lookups by those fields.
 */
package com.almworks.jira.structure.services2g.entity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(SyncAuditRecordAO.TABLE)
public interface SyncAuditRecordAO extends Entity {
    String TABLE = "SYNC_AUDIT_RECORD";
    String SYNC_INSTANCE = "C_SYNC_INSTANCE";
    String SYNC_MODULE_KEY = "C_SYNC_MODULE_KEY";
    String STRUCTURE_ID = "C_STRUCTURE_ID";
    String TIMESTAMP = "C_TIMESTAMP";
    String GROUP_ID = "C_GROUP_ID";
    String DATA = "C_DATA";

    @Accessor(SYNC_INSTANCE) @Indexed @NotNull long getSyncInstance();
    @Accessor(SYNC_MODULE_KEY) @StringLength(190) String getSyncModuleKey();
    @Accessor(STRUCTURE_ID) long getStructureId();
    @Accessor(TIMESTAMP) @Indexed @NotNull long getTimestamp();
    @Accessor(GROUP_ID) @NotNull int getGroupId();
    @Accessor(DATA) @StringLength(StringLength.UNLIMITED) String getData();
}
