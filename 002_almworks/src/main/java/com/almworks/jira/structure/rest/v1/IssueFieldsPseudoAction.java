/*
 * Stands in for a webwork action so Jira field renderers, which expect an action and an
 * OperationContext, can run outside a page request. It carries the issue operation and a mutable
 * field values holder that FieldsConfigResource fills before rendering. createDisplayParams gives
 * each render a fresh map of options for one standalone field.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.webwork.StructureActionSupport;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.issue.operation.ScreenableIssueOperation;

import java.util.HashMap;
import java.util.Map;

import webwork.action.ResultException;

public class IssueFieldsPseudoAction extends StructureActionSupport implements OperationContext {
  /**
   * Returned by reference from getFieldValuesHolder, so callers' populate and putAll calls write
   * directly into it.
   */
  private final Map values = new HashMap<>();
  private final ScreenableIssueOperation myIssueOperation;

  public IssueFieldsPseudoAction(ScreenableIssueOperation operation, StructurePluginHelper helper) {
    super(helper);
    myIssueOperation = operation;
  }

  protected String action() throws ResultException {
    // The action body does nothing; the object serves as rendering context.
    return null;
  }

  /**
   * A new map is built on every call, so a renderer that changes it cannot affect other renders.
   */
  public static Map<String, Object> createDisplayParams() {
    Map<String, Object> displayParams = new HashMap<String, Object>();
    displayParams.put("theme", "aui");
    displayParams.put("noHeader", "true");
    displayParams.put("isFirstField", true);
    displayParams.put("isLastField", true);
    return displayParams;
  }

  public Map getFieldValuesHolder() {
    return values;
  }

  public IssueOperation getIssueOperation() {
    return myIssueOperation;
  }
}
