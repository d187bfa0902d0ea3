/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.api.model.content;

public class ContentBody {
    private final String myValue;
    private final ContentRepresentation myRepresentation;
    private final Content myContent;

    private ContentBody(String value, ContentRepresentation representation, Content content) {
        myValue = value;
        myRepresentation = representation;
        myContent = content;
    }

    public static Builder contentBodyBuilder() {
        return new Builder();
    }

    public String getValue() {
        return myValue;
    }

    public static class Builder {
        private String myValue;
        private ContentRepresentation myRepresentation;
        private Content myContent;

        public Builder value(String value) {
            myValue = value;
            return this;
        }

        public Builder representation(ContentRepresentation representation) {
            myRepresentation = representation;
            return this;
        }

        public Builder content(Content content) {
            myContent = content;
            return this;
        }

        public ContentBody build() {
            return new ContentBody(myValue, myRepresentation, myContent);
        }
    }
}
