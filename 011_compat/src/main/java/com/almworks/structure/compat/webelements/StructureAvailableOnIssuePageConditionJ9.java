/*
 * A web-resource condition that is true when the checker reports that structure is available on
 * the issue page; its result is carried in resource URLs under the s_availableOnIssuePage query
 * key.
 */
package com.almworks.structure.compat.webelements;

import com.atlassian.plugin.webresource.condition.SimpleUrlReadingCondition;

public class StructureAvailableOnIssuePageConditionJ9 extends SimpleUrlReadingCondition {
  private final StructureAvailableOnIssuePageChecker myChecker;

  public StructureAvailableOnIssuePageConditionJ9(StructureAvailableOnIssuePageChecker checker) {myChecker = checker;}

  @Override protected boolean isConditionTrue() {
    return myChecker.isStructureAvailableOnIssuePage();
  }

  @Override protected String queryKey() {
    return "s_availableOnIssuePage";
  }
}
