/*
 * Hides web resources from users who cannot use Structure by carrying the per-user check in the
 * resource URL. addToUrl runs the check while the URL is built, and shouldDisplay later decides
 * from the URL parameters alone.
 */
package com.almworks.structure.compat.webelements;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import java.util.Map;

public class StructureAvailableToUserConditionJ10 implements UrlReadingCondition {
  private static final String DISABLED_QUERY_PARAM = "s_disabled";

  public StructureAvailableToUserConditionJ10(StructureAvailableToUserChecker structureAvailableToUserChecker) {
    myStructureAvailableToUserChecker = structureAvailableToUserChecker;
  }

  private final StructureAvailableToUserChecker myStructureAvailableToUserChecker;

  /**
   * No configuration is read from the module descriptor.
   */
  @Override
  public void init(Map<String, String> map) throws PluginParseException {
  }

  @Override
  public void addToUrl(UrlBuilder urlBuilder) {
    // Only a denial adds the parameter, so URLs for users with access carry no extra key.
    if (!myStructureAvailableToUserChecker.isStructureAvailableToCurrentUser())
      urlBuilder.addToQueryString(DISABLED_QUERY_PARAM, "y");
  }

  @Override
  public boolean shouldDisplay(QueryParams queryParams) {
    String disabled = queryParams.get(DISABLED_QUERY_PARAM);
    // If the parameter is absent or holds anything other than "y", the resource is shown.
    return !"y".equals(disabled);
  }
}
