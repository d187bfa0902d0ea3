/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

import java.util.List;

public class Content {
    private final ContentId myId;
    private final ContentType myType;
    private final ContentStatus myStatus;
    private final String myTitle;
    private final String mySpaceKey;
    private final Version myVersion;
    private final ContentBody myBody;
    private final List<Content> myAncestors;

    private Content(ContentBuilder b) {
        myId = b.myId;
        myType = b.myType;
        myStatus = b.myStatus;
        myTitle = b.myTitle;
        mySpaceKey = b.mySpaceKey;
        myVersion = b.myVersion;
        myBody = b.myBody;
        myAncestors = b.myAncestors;
    }

    public static ContentBuilder builder() {
        return new ContentBuilder();
    }

    public static ContentBuilder builder(ContentType type, long id) {
        return new ContentBuilder().type(type).id(ContentId.of(type, id));
    }

    public ContentId getId() {
        return myId;
    }

    public ContentType getType() {
        return myType;
    }

    public String getTitle() {
        return myTitle;
    }

    public String getSpaceKey() {
        return mySpaceKey;
    }

    /**
     * A single body here, where Confluence's Content keeps its bodies in a map keyed by
     * representation.
     */
    public ContentBody getBody() {
        return myBody;
    }

    public List<Content> getAncestors() {
        return myAncestors;
    }

    /** The properties a reference to content is resolved by. */
    public enum IdProperties {
        id
    }

    public static class ContentBuilder {
        private ContentId myId;
        private ContentType myType;
        private ContentStatus myStatus;
        private String myTitle;
        private String mySpaceKey;
        private Version myVersion;
        private ContentBody myBody;
        private List<Content> myAncestors;

        public ContentBuilder id(ContentId id) {
            myId = id;
            return this;
        }

        public ContentBuilder type(ContentType type) {
            myType = type;
            return this;
        }

        public ContentBuilder status(ContentStatus status) {
            myStatus = status;
            return this;
        }

        public ContentBuilder title(String title) {
            myTitle = title;
            return this;
        }

        public ContentBuilder space(String spaceKey) {
            mySpaceKey = spaceKey;
            return this;
        }

        public ContentBuilder version(Version version) {
            myVersion = version;
            return this;
        }

        public ContentBuilder body(ContentBody body) {
            myBody = body;
            return this;
        }

        public ContentBuilder ancestors(List<Content> ancestors) {
            myAncestors = ancestors;
            return this;
        }

        public Content build() {
            return new Content(this);
        }
    }
}
