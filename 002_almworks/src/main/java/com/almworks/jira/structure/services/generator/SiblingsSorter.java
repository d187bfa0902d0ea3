package com.almworks.jira.structure.services.generator;

import com.almworks.jira.structure.api2g.row.StructureRow;

import java.util.List;

/**
 * Orders the rows that share a parent.
 */
public interface SiblingsSorter {
  /**
   * Sorts a list of sibling rows.
   *
   * @param list rows to sort
   * @param context refresh context
   */
  void sort(List<StructureRow> list, GeneratorDriver.RefreshContext context);
}
