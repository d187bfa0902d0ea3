/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.bean;

public class PagerFilter<T> {
    private final int myStart;
    private final int myMax;
    public PagerFilter(int start, int max) { myStart = start; myMax = max; }
    public static PagerFilter getUnlimitedFilter() { return new PagerFilter(0, -1); }
    public static PagerFilter newPageAlignedFilter(int index, int max) { return new PagerFilter(max > 0 ? index - index % max : 0, max); }
    public int getStart() { return myStart; }
    public int getMax() { return myMax; }
}
