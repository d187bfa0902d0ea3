/*
 * Gates web resources on the global result of StructureAvailableChecker, which is evaluated while
 * resource URLs are built.
 */
package com.almworks.structure.compat.webelements;

import com.almworks.structure.compat.extension.StructureAvailableChecker;
import com.atlassian.plugin.webresource.condition.SimpleUrlReadingCondition;

public class StructureAvailableConditionJ9 extends SimpleUrlReadingCondition {
    /**
     * SimpleUrlReadingCondition uses this key to carry the condition's result in the resource URL,
     * so the later display decision can be read from the URL alone.
     */
    private static final String AVAILABLE_QUERY_PARAM = "s_available";

    @Override
    protected boolean isConditionTrue() {
        return StructureAvailableChecker.isStructureAvailable();
    }

    @Override
    protected String queryKey() {
        return AVAILABLE_QUERY_PARAM;
    }
}
