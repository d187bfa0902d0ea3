package com.almworks.jira.structure.api2g.history;

import com.atlassian.annotations.PublicApi;

/**
 * One recorded change of a structure's forest, as reported to {@code StructureListener}. Its members are
 * added as callers come to need them.
 */
@PublicApi
public interface HistoryEntry {
  /**
   * Id of the structure whose forest changed.
   */
  long getStructure();

  int getVersion();
}
