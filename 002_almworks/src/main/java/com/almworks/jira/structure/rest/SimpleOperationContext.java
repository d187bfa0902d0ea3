/*
 * Minimal OperationContext that is also its own IssueOperation. It exposes a caller-supplied field
 * values map and a name key, and derives the description key by appending ".desc", so "op" gives
 * "op.desc".
 */
package com.almworks.jira.structure.rest;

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
    return myKey + ".desc";
  }
}
