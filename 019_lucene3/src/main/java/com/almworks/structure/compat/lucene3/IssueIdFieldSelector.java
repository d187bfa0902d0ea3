/*
 * Tells Lucene to read only the issue_id field of a stored document and stop reading fields once
 * it is found.
 */
package com.almworks.structure.compat.lucene3;

import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;

class IssueIdFieldSelector implements FieldSelector {
  /**
   * Holds no state, so one shared instance serves every reader.
   */
  static final IssueIdFieldSelector INSTANCE = new IssueIdFieldSelector();

  @Override
  public FieldSelectorResult accept(String fieldName) {
    return "issue_id".equals(fieldName)
      ? FieldSelectorResult.LOAD_AND_BREAK
      : FieldSelectorResult.NO_LOAD;
  }
}
