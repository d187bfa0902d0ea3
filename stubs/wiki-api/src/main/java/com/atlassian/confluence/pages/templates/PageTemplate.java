/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.spaces.Space;

public class PageTemplate {
    private final long myId;
    private final String myContent;
    private final Space mySpace;

    /** space is null for a global template. */
    public PageTemplate(long id, String content, Space space) {
        myId = id;
        myContent = content;
        mySpace = space;
    }

    public String getContent() {
        return myContent;
    }

    public Space getSpace() {
        return mySpace;
    }
}
