/*
 * Maps one row per structure, holding that structure's view settings text and a version number.
 * The primary key is not generated: the structure id itself is the key. A structure can therefore
 * have at most one row, and its id must be supplied when the row is created.
 */
package com.almworks.jira.structure.services2g.entity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

import org.jetbrains.annotations.Nullable;

@Preload
@Table(StructureToViewAO.TABLE)
public interface StructureToViewAO extends RawEntity<Integer> {
    String TABLE = "STRUCTURE_TO_VIEW";
    String STRUCTURE_ID = "C_STRUCTURE_ID";
    String VIEW_SETTINGS = "C_VIEW_SETTINGS";
    String VERSION = "C_VERSION";

    @PrimaryKey(STRUCTURE_ID) @NotNull int getStructureId();

    @Accessor(VIEW_SETTINGS) @StringLength(StringLength.UNLIMITED) String getViewSettings();
    @Mutator(VIEW_SETTINGS) void setViewSettings(@Nullable String viewSettings);

    @Accessor(VERSION) @NotNull int getVersion();
    @Mutator(VERSION) void setVersion(int version);
}
