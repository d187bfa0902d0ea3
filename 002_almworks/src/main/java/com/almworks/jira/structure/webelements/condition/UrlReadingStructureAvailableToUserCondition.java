/*
 * URL-reading web-resource condition: addToUrl checks the license and the user's access on the
 * server and records a negative result as s_disabled=y in the resource URL. shouldDisplay later
 * decides from those query parameters alone, so both methods must agree on the parameter name and
 * the "y" value.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UrlReadingStructureAvailableToUserCondition implements UrlReadingCondition {
  private static final String DISABLED_QUERY_PARAM = "s_disabled";

  private final StructureLicenseManager myLicenseManager;
  private final StructurePluginHelper myStructureHelper;

  public UrlReadingStructureAvailableToUserCondition(StructureLicenseManager licenseManager, StructurePluginHelper structureHelper) {
    myLicenseManager = licenseManager;
    myStructureHelper = structureHelper;
  }

  @Override
  public void init(Map<String, String> params) throws PluginParseException {
  }

  @Override
  public void addToUrl(UrlBuilder urlBuilder) {
    if (!myLicenseManager.hasAnyLicense() || !myStructureHelper.isStructureAvailableToCurrentUser()) {
      // Nothing is added when structure is available, so an absent parameter means display.
      urlBuilder.addToQueryString(DISABLED_QUERY_PARAM, "y");
    }
  }

  @Override
  public boolean shouldDisplay(QueryParams params) {
    String disabled = params.get(DISABLED_QUERY_PARAM);
    // Only the exact value "y" hides the resource; an absent or empty value, or any other value
    // such as "n", shows it.
    return StringUtils.isEmpty(disabled) || !"y".equals(disabled);
  }
}
