/*
 * Renders the structure search page and supplies its JQL autocomplete data as JSON built by JIRA's
 * AutoCompleteJsonGenerator. The action allows only GET. It returns "success" only when Structure
 * is available to the current user. Otherwise unauthenticated users get "login" and authenticated
 * users get "disabled". Field and function names are built for the logged-in user and locale,
 * while reserved words do not depend on either.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;

@SupportedMethods(RequestMethod.GET)
public class StructureSearchData extends StructureActionSupport {

  private final StructureLicenseManager myLicenseManager;
  private final AutoCompleteJsonGenerator myAutoCompleteJsonGenerator;

  public StructureSearchData(StructureLicenseManager licenseManager, StructurePluginHelper helper) {
    super(helper);
    myLicenseManager = licenseManager;
    // The generator is looked up from JIRA's component container when the action is constructed,
    // not passed in through the constructor.
    myAutoCompleteJsonGenerator = JiraComponents.getComponentOfType(AutoCompleteJsonGenerator.class);
  }

  @Override
  protected String action() {
    if (!myHelper.isStructureAvailableToCurrentUser()) {
      return myHelper.isAuthenticated() ? "disabled" : "login";
    }
    return "success";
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
