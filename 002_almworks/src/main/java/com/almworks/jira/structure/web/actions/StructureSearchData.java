/*
 * Feeds the structure search page the data for JQL autocompletion: visible field names and
 * function names for the logged-in user and locale, and the JQL reserved words, each as JSON built
 * by JIRA's generator. The action itself only gates access to the page.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;

public class StructureSearchData extends StructureActionSupport {
  private final StructureLicenseManager myLicenseManager;
  private final AutoCompleteJsonGenerator myAutoCompleteJsonGenerator;

  public StructureSearchData(StructureLicenseManager licenseManager, StructurePluginHelper helper) {
    super(helper);
    myLicenseManager = licenseManager;
    // Looked up from the component accessor rather than passed to the constructor.
    myAutoCompleteJsonGenerator =
      ComponentAccessor.getComponentOfType(AutoCompleteJsonGenerator.class);
  }

  @Override
  protected String action() {
    if (!myHelper.isStructureAvailableToCurrentUser()) {
      // When structure is unavailable, a logged-in user gets "disabled" and an anonymous one
      // "login".
      return myHelper.isAuthenticated() ? "disabled" : "login";
    }
    return SUCCESS;
  }

  public String getVisibleFieldNamesJson() throws JSONException {
    return myAutoCompleteJsonGenerator.getVisibleFieldNamesJson(getLoggedInUser(), getLocale());
  }

  public String getVisibleFunctionNamesJson() throws JSONException {
    return myAutoCompleteJsonGenerator.getVisibleFunctionNamesJson(getLoggedInUser(), getLocale());
  }

  public String getJqlReservedWordsJson() throws JSONException {
    return myAutoCompleteJsonGenerator.getJqlReservedWordsJson();
  }
}
