package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The encoded forest of a structure with its version; keyed by the structure id.
 */
@Preload
@Table(ForestAO.TABLE)
public interface ForestAO extends RawEntity<Integer> {
  String TABLE = "FOREST";

  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String FOREST = "C_FOREST";
  String VERSION = "C_VERSION";

  /**
   * The structure id is the primary key, so each structure has at most one forest row.
   */
  @PrimaryKey(STRUCTURE_ID) @Accessor(STRUCTURE_ID) int getID();

  @Accessor(FOREST) @NotNull @StringLength(StringLength.UNLIMITED) String getForest();

  /**
   * Only the version has a setter.
   */
  @Accessor(VERSION) @NotNull int getVersion();
  @Mutator(VERSION) void setVersion(int version);
}
