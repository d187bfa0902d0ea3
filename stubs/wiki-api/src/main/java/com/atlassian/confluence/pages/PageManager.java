/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

import java.util.List;

public interface PageManager {
    /** Null when no page has this id. */
    Page getPage(long id);

    /** The pages found for the ids, in their order; unknown ids are skipped. */
    List<Page> getPages(Iterable<Long> ids);

    void movePageBefore(Page page, Page refPage);

    void movePageAfter(Page page, Page refPage);

    void movePageAsChild(Page page, Page newParent);

    void movePageToTopLevel(Page page, Space space);
}
