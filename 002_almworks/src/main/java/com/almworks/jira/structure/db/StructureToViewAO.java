/*
 * Active Objects entity for the STRUCTURE_TO_VIEW table, holding one row per structure with a
 * nullable unlimited-length view-settings string and a required integer version. The structure id
 * itself is the primary key, so it is supplied when a row is created rather than generated.
 */
package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

import org.jetbrains.annotations.Nullable;

@Table(StructureToViewAO.TABLE)
@Preload
public interface StructureToViewAO extends RawEntity<Integer> {
  String TABLE = "STRUCTURE_TO_VIEW";

  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String VIEW_SETTINGS = "C_VIEW_SETTINGS";
  String VERSION = "C_VERSION";

  /**
   * No mutator is declared for the key, so a row's structure id is fixed once the row exists.
   */
  @NotNull
  @PrimaryKey(STRUCTURE_ID)
  int getStructureId();

  @Accessor(VIEW_SETTINGS)
  @StringLength(StringLength.UNLIMITED)
  String getViewSettings();

  @Mutator(VIEW_SETTINGS)
  void setViewSettings(@Nullable String viewSettings);

  @Accessor(VERSION)
  @NotNull
  int getVersion();

  @Mutator(VERSION)
  void setVersion(int version);
}
