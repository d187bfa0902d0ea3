/*
 * Maps sync event rows, each holding a type code, required unbounded data, a timestamp and an
 * optional sync instance id. Only accessors are declared, so every value is set when the row is
 * created.
 */
package com.almworks.jira.structure.services2g.entity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(SyncEventAO.TABLE)
public interface SyncEventAO extends Entity {
    public static final String TABLE = "SYNC_EVENT";
    public static final String TYPE = "C_TYPE";
    public static final String DATA = "C_DATA";
    public static final String TIMESTAMP = "C_TIMESTAMP";
    public static final String SYNC_INSTANCE_ID = "C_SYNC_INSTANCE";

    @Accessor(TYPE) @NotNull int getType();
    @Accessor(DATA) @StringLength(StringLength.UNLIMITED) @NotNull String getData();
    @Accessor(TIMESTAMP) @NotNull long getTimestamp();
    @Accessor(SYNC_INSTANCE_ID) Long getSyncInstanceId();
}
