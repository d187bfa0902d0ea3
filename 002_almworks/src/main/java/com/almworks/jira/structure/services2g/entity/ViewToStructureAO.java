/*
 * Maps links between a view id and a structure id, each with a version. All three values are
 * required and set only when the row is created. Both ids are indexed, so links can be found from
 * either side.
 */
package com.almworks.jira.structure.services2g.entity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table(ViewToStructureAO.TABLE)
public interface ViewToStructureAO extends Entity {
    String TABLE = "VIEW_TO_STRUCTURE";
    String VIEW_ID = "C_VIEW_ID";
    String STRUCTURE_ID = "C_STRUCTURE_ID";
    String VERSION = "C_VERSION";

    @Accessor(VIEW_ID) @NotNull @Indexed int getViewId();
    @Accessor(STRUCTURE_ID) @NotNull @Indexed int getStructureId();
    @Accessor(VERSION) @NotNull int getVersion();
}
