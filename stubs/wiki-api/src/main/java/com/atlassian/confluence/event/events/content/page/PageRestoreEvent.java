/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageRestoreEvent extends PageEvent {
    public PageRestoreEvent(Page page) {
        super(page);
    }
}
