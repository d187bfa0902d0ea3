package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * The index of issues in structures: one row for each issue that a structure's forest holds.
 */
@Preload
@Table(StructureIssueAO.TABLE)
public interface StructureIssueAO extends Entity {
  String TABLE = "STRUCTURE_ISSUE";

  String STRUCTURE_ID = "C_STRUCTURE_ID";
  String ISSUE_ID = "C_ISSUE_ID";

  /**
   * One row per structure and issue; both columns are indexed for lookups either way.
   */
  @Accessor(STRUCTURE_ID) @Indexed long getStructureId();

  @Accessor(ISSUE_ID) @Indexed long getIssueId();
}
