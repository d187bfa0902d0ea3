/*
 * Maps configured sync instances, each tying a module key to a structure id, with an owner,
 * unbounded parameters text and an enabled flag. Structure id and module key have no mutators, so
 * they are fixed when the row is created. Owner, parameters and the flag can change later.
 * Structure id and the enabled flag are indexed, which supports lookups by structure and by
 * enabled state.
 */
package com.almworks.jira.structure.services2g.entity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(SyncInstanceAO.TABLE)
public interface SyncInstanceAO extends Entity {
    public static final String TABLE = "SYNC_INSTANCE";
    public static final String STRUCTURE_ID = "C_STRUCTURE_ID";
    public static final String MODULE_KEY = "C_MODULE_KEY";
    public static final String OWNER = "C_OWNER";
    public static final String PARAMETERS = "C_PARAMETERS";
    public static final String ENABLED = "C_ENABLED";

    @Accessor(STRUCTURE_ID) @Indexed @NotNull int getStructureId();
    @Accessor(MODULE_KEY) @NotNull @StringLength(190) String getModuleKey();

    @Accessor(OWNER) @NotNull @StringLength(190) String getOwner();
    @Mutator(OWNER) void setOwner(String owner);

    @Accessor(PARAMETERS) @StringLength(StringLength.UNLIMITED) String getParameters();
    @Mutator(PARAMETERS) void setParameters(String parameters);

    @Accessor(ENABLED) @Indexed @NotNull boolean isEnabled();
    @Mutator(ENABLED) void setEnabled(boolean parameters);
}
