/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.types.Updated;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

/** The page has moved from (old space, old parent) to its present place. */
public class PageMoveEvent extends PageEvent implements Updated {
    private final Space myOldSpace;
    private final Page myOldParentPage;
    private final Page myNewParentPage;

    public PageMoveEvent(Page page, Space oldSpace, Page oldParentPage, Page newParentPage) {
        super(page);
        myOldSpace = oldSpace;
        myOldParentPage = oldParentPage;
        myNewParentPage = newParentPage;
    }

    public Space getOldSpace() {
        return myOldSpace;
    }

    public Page getOldParentPage() {
        return myOldParentPage;
    }

    public Page getNewParentPage() {
        return myNewParentPage;
    }
}
