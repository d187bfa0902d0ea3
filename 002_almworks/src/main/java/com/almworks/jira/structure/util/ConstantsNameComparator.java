/*
 * Orders issue constants by translated name, ignoring case, and breaks ties by comparing ids
 * case-sensitively, so constants with the same name still get a fixed order; a null constant sorts
 * after any non-null one.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.issue.IssueConstant;

import java.util.Comparator;

public class ConstantsNameComparator implements Comparator<IssueConstant> {
  public static final ConstantsNameComparator COMPARATOR = new ConstantsNameComparator();

  public int compare(IssueConstant o1, IssueConstant o2) {
    if (o1 == o2)
      return 0;
    if (o1 == null)
      return 1;
    if (o2 == null)
      return -1;
    String n1 = Util.nn(o1.getNameTranslation());
    String n2 = Util.nn(o2.getNameTranslation());
    int r = n1.compareToIgnoreCase(n2);
    if (r != 0)
      return r;
    return Util.nn(o1.getId()).compareTo(Util.nn(o2.getId()));
  }
}
