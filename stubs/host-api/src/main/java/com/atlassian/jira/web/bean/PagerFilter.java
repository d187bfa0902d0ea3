/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.bean;

/** Which page of results to return: the index of the first one and how many at most. */
public class PagerFilter<T> {
  private int myStart;
  private int myMax;

  public PagerFilter() {
    this(0, Integer.MAX_VALUE);
  }

  public PagerFilter(int start, int max) {
    myStart = start;
    myMax = max;
  }

  public int getStart() {
    return myStart;
  }

  public int getMax() {
    return myMax;
  }
    public static PagerFilter getUnlimitedFilter() { return new PagerFilter(0, -1); }
    public static PagerFilter newPageAlignedFilter(int index, int max) { return new PagerFilter(max > 0 ? index - index % max : 0, max); }
}
