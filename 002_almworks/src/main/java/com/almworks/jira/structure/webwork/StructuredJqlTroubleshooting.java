/*
 * Serves a GET-only troubleshooting page for structured JQL; action() calls
 * requireStructureAccessible() and then simply returns SUCCESS.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;

import webwork.action.ResultException;

@SupportedMethods(RequestMethod.GET)
public class StructuredJqlTroubleshooting extends StructureActionSupport {

  public StructuredJqlTroubleshooting(StructurePluginHelper helper) {
    super(helper);
  }

  @Override
  protected String action() throws ResultException {
    requireStructureAccessible();
    return SUCCESS;
  }

}
