package com.almworks.jira.structure.api.forest.action;

import java.util.Collections;
import java.util.Map;

/**
 * Parameters of forest actions that relax the checks of a forest source.
 */
public class ActionParameters {
  /** Removing rows that are no longer in the forest is not an error. */
  public static final String IGNORE_REMOVED_ROW_MISSING = "updateSanityCheck.ignoreRemoveRowMissing";
  /** Moving rows that are no longer in the forest is not an error: they are skipped. */
  public static final String IGNORE_MOVED_ROW_MISSING = "updateSanityCheck.ignoreMovedRowMissing";
  /** An "after" row that is missing or not under the parent is ignored, the rows are added at the end. */
  public static final String IGNORE_ADD_AFTER_ROW_PROBLEMS = "updateSanityCheck.ignoreAddAfterRowProblems";

  /**
   * Ready-made parameters for ForestSource.apply. Each map is immutable and holds one flag, so to
   * combine flags, put them into a new map.
   */
  public static final Map<String, Object> IGNORE_REMOVED_ROW_MISSING_MAP = Collections.singletonMap(IGNORE_REMOVED_ROW_MISSING, true);
  public static final Map<String, Object> IGNORE_MOVED_ROW_MISSING_MAP = Collections.singletonMap(IGNORE_MOVED_ROW_MISSING, true);
  public static final Map<String, Object> IGNORE_ADD_AFTER_ROW_PROBLEMS_MAP = Collections.singletonMap(IGNORE_ADD_AFTER_ROW_PROBLEMS, true);
}
