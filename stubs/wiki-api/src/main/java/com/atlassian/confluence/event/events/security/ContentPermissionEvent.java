/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.event.events.security;

import com.atlassian.confluence.core.ContentEntityObject;

public class ContentPermissionEvent {
    private final ContentEntityObject myContent;

    public ContentPermissionEvent(ContentEntityObject content) {
        myContent = content;
    }

    public ContentEntityObject getContent() {
        return myContent;
    }
}
