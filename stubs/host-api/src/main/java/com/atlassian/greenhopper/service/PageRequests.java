/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.service;

public final class PageRequests {
    private PageRequests() {}
    /** Every item, on one page. */
    public static PageRequest all() {
        return new PageRequest() {
            public int getStart() { return 0; }
            public int getLimit() { return Integer.MAX_VALUE; }
        };
    }
}
