/*
 * Provides a minimal Jira operation context that acts as its own IssueOperation and holds a field
 * values map and a message key.
 */
package com.almworks.jira.structure.rest.v1;

import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.operation.IssueOperation;

import java.util.Map;

public class SimpleOperationContext implements OperationContext, IssueOperation {
  private final String myKey;
  private final Map myHolder;

  public SimpleOperationContext(String key, Map holder) {
    myHolder = holder;
    myKey = key;
  }

  public Map getFieldValuesHolder() {
    return myHolder;
  }

  public IssueOperation getIssueOperation() {
    return this;
  }

  public String getNameKey() {
    return myKey;
  }

  public String getDescriptionKey() {
    // The description key is the name key plus ".desc", e.g. "op" gives "op.desc".
    return myKey + ".desc";
  }
}
