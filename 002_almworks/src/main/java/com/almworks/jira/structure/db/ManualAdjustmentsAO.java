package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Serialized manual adjustments of a structure's generated forest, with their version; keyed by the structure id.
 */
@Preload
@Table(ManualAdjustmentsAO.TABLE)
public interface ManualAdjustmentsAO extends RawEntity<Integer> {
  String TABLE = "MANUAL_ADJ";

  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String VERSION = "C_VERSION";
  String DATA = "C_DATA";

  /**
   * The structure id is the primary key, so a structure has at most one row of adjustments.
   */
  @PrimaryKey(STRUCTURE_ID) @Accessor(STRUCTURE_ID) int getStructureId();

  /**
   * Required; the version of the stored data.
   */
  @Accessor(VERSION) @NotNull int getVersion();

  @Accessor(DATA) @StringLength(StringLength.UNLIMITED) String getData();
}
