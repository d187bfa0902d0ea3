/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.content.service.page;

import com.atlassian.confluence.pages.Page;

public interface PageLocator {
    /** Null when the page is not there. */
    Page getPage();
}
