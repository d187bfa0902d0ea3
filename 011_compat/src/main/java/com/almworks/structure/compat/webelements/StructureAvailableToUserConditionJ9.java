/*
 * Gates web resources on whether the current user may use Structure, in two steps. While the URL
 * is built, addToUrl asks the checker and adds s_disabled=y only when the answer is no. At display
 * time, shouldDisplay reads only that parameter, so anything other than "y", including its
 * absence, means the resources are shown.
 */
package com.almworks.structure.compat.webelements;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

public class StructureAvailableToUserConditionJ9 implements UrlReadingCondition {
    private static final String DISABLED_QUERY_PARAM = "s_disabled";

    private final StructureAvailableToUserChecker myStructureAvailableToUserChecker;

    public StructureAvailableToUserConditionJ9(StructureAvailableToUserChecker structureAvailableToUserChecker) {
        myStructureAvailableToUserChecker = structureAvailableToUserChecker;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // do nothing
    }

    @Override
    public void addToUrl(UrlBuilder urlBuilder) {
        // Users who have access get no parameter at all, so their URLs look the same as URLs built
        // without this condition.
        if (!myStructureAvailableToUserChecker.isStructureAvailableToCurrentUser())
            urlBuilder.addToQueryString(DISABLED_QUERY_PARAM, "y");
    }

    @Override
    public boolean shouldDisplay(QueryParams params) {
        String disabledParam = params.get(DISABLED_QUERY_PARAM);
        // The constant comes first, so a missing parameter (null) does not throw and counts as
        // enabled.
        return !"y".equals(disabledParam);
    }
}
