/*
 * Names features, each tagged with a long code that can be OR-ed with others into one mask; ALL
 * gathers every constant.
 */
package com.almworks.jira.structure.services.license;

import java.util.EnumSet;
import java.util.Set;

@Deprecated
public enum StructureFeature {
  /**
   * Each code is a distinct single bit, so masks never overlap; a new constant would need the next
   * unused bit, 0x1000.
   */
  STRUCTURE_BOARD(0x1L),
  PROJECT_BOARD(0x2L),
  COMPONENT_BOARD(0x4L),
  VERSION_BOARD(0x8L),
  ISSUE_PANEL(0x10L),
  GADGET(0x20L),
  BACKUP(0x40L),
  RESTORE(0x80L),
  CONFIG(0x100L),
  DATABASE(0x200L),
  PROGRESS_CUSTOM_FIELD(0x400L),
  IMPORT(0x800L),
  ;

  private final long myCode;
  public static final Set<StructureFeature> ALL = EnumSet.allOf(StructureFeature.class);

  StructureFeature(long code) {
    myCode = code;
  }

  public long getCode() {
    return myCode;
  }
}
