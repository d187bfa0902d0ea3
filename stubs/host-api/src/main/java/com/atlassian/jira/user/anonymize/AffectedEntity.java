/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.anonymize;

/** An entity that a user change touches, listed to the administrator before the change runs. */
public class AffectedEntity {
    private final AffectedEntityType myType;
    private final String myDescriptionKey;
    private final Long myNumberOfOccurrences;
    private final AffectedEntityLink myLink;

    private AffectedEntity(Builder b) {
        myType = b.myType; myDescriptionKey = b.myDescriptionKey; myNumberOfOccurrences = b.myNumberOfOccurrences; myLink = b.myLink;
    }
    public static Builder newBuilder(AffectedEntityType type) { return new Builder(type); }
    public AffectedEntityType getType() { return myType; }
    public String getDescriptionKey() { return myDescriptionKey; }
    public Long getNumberOfOccurrences() { return myNumberOfOccurrences; }
    public AffectedEntityLink getLink() { return myLink; }

    public static class Builder {
        private final AffectedEntityType myType;
        private String myDescriptionKey;
        private Long myNumberOfOccurrences;
        private AffectedEntityLink myLink;
        Builder(AffectedEntityType type) { myType = type; }
        public Builder descriptionKey(String key) { myDescriptionKey = key; return this; }
        public Builder numberOfOccurrences(Long n) { myNumberOfOccurrences = n; return this; }
        public Builder link(AffectedEntityLink link) { myLink = link; return this; }
        public AffectedEntity build() { return new AffectedEntity(this); }
    }

    private AffectedEntity(AffectedEntityType type, String descriptionKey, Long numberOfOccurrences, AffectedEntityLink link) {
        myType = type;
        myDescriptionKey = descriptionKey;
        myNumberOfOccurrences = numberOfOccurrences;
        myLink = link;
    }
}
