/*
 * Web action that only calls requireStructureAccessible and, if that returns normally, returns
 * SUCCESS without further processing.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api2g.StructurePluginHelper;

import webwork.action.ResultException;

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
