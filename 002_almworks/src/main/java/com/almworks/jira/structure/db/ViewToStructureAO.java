/*
 * Active Objects entity for the VIEW_TO_STRUCTURE table, linking a view id to a structure id with
 * a version number. Both ids are indexed for lookup in either direction, and the interface has no
 * mutators.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(ViewToStructureAO.TABLE)
@Preload
public interface ViewToStructureAO extends Entity {
  String TABLE = "VIEW_TO_STRUCTURE";

  String VIEW_ID = "C_VIEW_ID";
  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String VERSION = "C_VERSION";

  @Accessor(VIEW_ID)
  @NotNull
  @Indexed
  int getViewId();

  @Accessor(STRUCTURE_ID)
  @NotNull
  @Indexed
  int getStructureId();

  @Accessor(VERSION)
  @NotNull
  int getVersion();
}
