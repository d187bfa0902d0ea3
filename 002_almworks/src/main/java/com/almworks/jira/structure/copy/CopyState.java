package com.almworks.jira.structure.copy;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.clone.IssueClonerParams;
import com.almworks.jira.structure.clone.IssueClonerResult;
import com.almworks.jira.structure.clone.IssueClonerState;

/**
 * What a copy carries from step to step: the source issues, the cloning parameters, the cloner's
 * state while it validates and its result once it has cloned. A job works on its own copy and hands
 * it back to the process when it ends.
 */
public class CopyState {
  /**
   * Package-level fields that CopyJob reads and writes directly.
   */
  LongList sourceIssues;
  IssueClonerParams clonerParams;
  IssueClonerState clonerState;
  IssueClonerResult clonerResult;

  CopyState() {
  }

  /**
   * A shallow copy. Reassigning a field here leaves the original alone, but the referenced objects
   * are shared.
   */
  CopyState(CopyState copy) {
    sourceIssues = copy.sourceIssues;
    clonerParams = copy.clonerParams;
    clonerState = copy.clonerState;
    clonerResult = copy.clonerResult;
  }

  @Override
  public String toString() {
    return "CopyState{sourceIssues=" + sourceIssues +
      ", clonerParams=" + clonerParams +
      ", clonerState=" + clonerState +
      ", clonerResult=" + clonerResult +
      '}';
  }
}
