/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.api.model.content.id;

import com.atlassian.confluence.api.model.content.ContentType;

/**
 * Compares by identity here, unlike Confluence's ContentId.
 */
public final class ContentId {
    private final ContentType myType;
    private final long myId;

    private ContentId(ContentType type, long id) {
        myType = type;
        myId = id;
    }

    public static ContentId of(ContentType type, long id) {
        return new ContentId(type, id);
    }

    public static ContentId of(long id) {
        return new ContentId(ContentType.PAGE, id);
    }

    public long asLong() {
        return myId;
    }

    @Override
    public String toString() {
        return myType + ":" + myId;
    }
}
