/*
 * Field selector that loads only the issue_id field of a Lucene document and stops reading further
 * fields once that field is found.
 */
package com.almworks.jira.structure.lucene;

import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;

public class IssueIdFieldSelector implements FieldSelector {
  public static final IssueIdFieldSelector INSTANCE = new IssueIdFieldSelector();

  public FieldSelectorResult accept(String s) {
    return "issue_id".equals(s) ? FieldSelectorResult.LOAD_AND_BREAK : FieldSelectorResult.NO_LOAD;
  }
}
