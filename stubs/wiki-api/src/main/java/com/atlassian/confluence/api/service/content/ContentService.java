/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.content.Content;

public interface ContentService {
    /** Creates the content as the current user and gives it back with its id. */
    Content create(Content content);
}
