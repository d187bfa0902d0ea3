/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.content.service;

import com.atlassian.confluence.content.service.page.PageLocator;

public interface PageService {
    PageLocator getIdPageLocator(long pageId);
}
