/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.core;

import java.util.List;

public interface ListBuilder<T> {
    /** Items from startIndex (inclusive) to endIndex (exclusive), cut to the available size. */
    List<T> getRange(int startIndex, int endIndex);

    int getAvailableSize();
}
