/*
 * Web action that keeps a boolean mac flag, written by setMac and read by isMac, and otherwise
 * does no work.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.services.StructurePluginHelper;

public class ViewStructureShortcuts extends StructureActionSupport {
  private boolean myMac;

  public ViewStructureShortcuts(StructurePluginHelper helper) {
    super(helper);
  }

  public void setMac(boolean mac) {
    myMac = mac;
  }

  public boolean isMac() {
    return myMac;
  }

  @Override
  protected String action() {
    // Nothing is checked, so the result is SUCCESS whatever the flag holds.
    return SUCCESS;
  }
}
