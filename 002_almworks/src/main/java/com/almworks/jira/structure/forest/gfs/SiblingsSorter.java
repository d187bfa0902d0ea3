package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.row.StructureRow;

import java.util.List;

/**
 * The caller's list is rearranged in place; nothing is returned.
 */
public interface SiblingsSorter {
  /**
   * Reorders the given sibling rows in place.
   */
  void sort(List<StructureRow> rows, GeneratorDriver.RefreshContext context);
}
