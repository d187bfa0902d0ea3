/*
 * A URL-reading condition that decides whether Structure is available on the issue page by asking
 * an injected StructureAvailableOnIssuePageChecker. The base class carries the result in the URL
 * under s_availableOnIssuePage.
 */
package com.almworks.structure.compat.webelements;

import com.atlassian.webresource.spi.condition.AbstractBooleanUrlReadingCondition;

public class StructureAvailableOnIssuePageConditionJ10 extends AbstractBooleanUrlReadingCondition {
  private final StructureAvailableOnIssuePageChecker myChecker;

  public StructureAvailableOnIssuePageConditionJ10(StructureAvailableOnIssuePageChecker checker) {
    myChecker = checker;
  }

  @Override
  protected boolean isConditionTrue() {
    return myChecker.isStructureAvailableOnIssuePage();
  }

  @Override
  protected String queryKey() {
    return "s_availableOnIssuePage";
  }
}
