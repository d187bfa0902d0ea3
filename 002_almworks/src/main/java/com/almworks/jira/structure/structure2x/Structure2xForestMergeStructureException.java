package com.almworks.jira.structure.structure2x;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;

/** A forest cannot be merged under an issue: the issue's path holds an issue that the merged forest contains. */
public class Structure2xForestMergeStructureException extends StructureException {
  /**
   * E.g. merging a forest that holds issue 5 under issue 7, whose path holds 5, fails with
   * pathIssue 5: the merge would put 5 above itself.
   */
  public Structure2xForestMergeStructureException(long under, long pathIssue, Structure2xForest merged, Structure2xForest target) {
    super(StructureErrors.INVALID_FOREST_OPERATION,
      "cannot merge " + merged + " under " + under + " in " + target + ": the path to it holds " + pathIssue);
  }
}
