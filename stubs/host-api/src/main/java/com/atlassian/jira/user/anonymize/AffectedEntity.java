/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.anonymize;

/** An entity of a plug-in that names a user who is anonymised or whose key changes. */
public class AffectedEntity {
    private final AffectedEntityType myType;
    private final String myDescriptionKey;
    private final Long myNumberOfOccurrences;
    private final AffectedEntityLink myLink;

    private AffectedEntity(AffectedEntityType type, String descriptionKey, Long numberOfOccurrences, AffectedEntityLink link) {
        myType = type;
        myDescriptionKey = descriptionKey;
        myNumberOfOccurrences = numberOfOccurrences;
        myLink = link;
    }

    public static Builder newBuilder(AffectedEntityType type) {
        return new Builder(type);
    }

    public AffectedEntityType getType() {
        return myType;
    }

    public String getDescriptionKey() {
        return myDescriptionKey;
    }

    public Long getNumberOfOccurrences() {
        return myNumberOfOccurrences;
    }

    public AffectedEntityLink getLink() {
        return myLink;
    }

    public static class Builder {
        private final AffectedEntityType myType;
        private String myDescriptionKey;
        private Long myNumberOfOccurrences;
        private AffectedEntityLink myLink;

        private Builder(AffectedEntityType type) {
            myType = type;
        }

        public Builder descriptionKey(String descriptionKey) {
            myDescriptionKey = descriptionKey;
            return this;
        }

        public Builder numberOfOccurrences(long numberOfOccurrences) {
            myNumberOfOccurrences = numberOfOccurrences;
            return this;
        }

        public Builder link(AffectedEntityLink link) {
            myLink = link;
            return this;
        }

        public AffectedEntity build() {
            return new AffectedEntity(myType, myDescriptionKey, myNumberOfOccurrences, myLink);
        }
    }
}
