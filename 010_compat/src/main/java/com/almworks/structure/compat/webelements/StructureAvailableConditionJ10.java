/*
 * A URL-reading condition whose answer comes from the static StructureAvailableChecker. The base
 * class carries that boolean in the resource URL under the key s_available.
 */
package com.almworks.structure.compat.webelements;

import com.almworks.structure.compat.extension.StructureAvailableChecker;
import com.atlassian.webresource.spi.condition.AbstractBooleanUrlReadingCondition;

public class StructureAvailableConditionJ10 extends AbstractBooleanUrlReadingCondition {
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
