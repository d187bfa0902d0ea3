/*
 * Admin page that shows whether the Active Objects–based Structure database is locked and, when
 * the page is submitted, forcibly releases that lock. A plain view only renders the page. An
 * executed request must pass the XSRF check, unlocks only if the lock is held, and then redirects
 * back to the same page.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.db.AOBasedDatabaseProvider;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureAOSupport extends StructureAdminActionSupport {

  private final AOBasedDatabaseProvider myStructureDatabaseProvider;

  public StructureAOSupport(StructureLicenseManager licenseManager, StructurePluginHelper helper, StructureDatabaseProvider structureDatabaseProvider) {
    super(licenseManager, helper);
    // The injected provider must be the AO-based one. Any other implementation makes the cast
    // throw ClassCastException when the action is created.
    myStructureDatabaseProvider = (AOBasedDatabaseProvider) structureDatabaseProvider;
  }

  // The base version reports the plugin as stopped while Structure is locked. Returning false
  // keeps this page reachable in exactly that state, when the unlock is needed.
  @Override
  protected boolean checkStopped() {
    return false;
  }

  protected String action() throws ResultException {
    checkSystemAdmin();

    myHelper.requireResource("com.almworks.jira.structure:page-rc");
    if (!isExecuted()) {
      return "success";
    }
    // The XSRF check runs only for executed requests, so viewing the page needs no token.
    requireXsrfChecked();

    if (isLocked()) {
      forceUnlock();
    }
    return getRedirect("/secure/admin/StructureAOSupport.jspa");
  }

  public boolean isLocked() {
    return myStructureDatabaseProvider.isLocked();
  }

  public void forceUnlock() {
    myStructureDatabaseProvider.forceUnlock();
  }
}
