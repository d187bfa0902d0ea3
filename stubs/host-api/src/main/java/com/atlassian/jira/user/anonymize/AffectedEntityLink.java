/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.anonymize;

import java.net.URI;

/** A link from an affected entity to the page that shows it. */
public class AffectedEntityLink {
    private final URI myUri;
    private final String myDisplayNameKey;

    public AffectedEntityLink(URI uri, String displayNameKey) {
        myUri = uri;
        myDisplayNameKey = displayNameKey;
    }

    public URI getUri() {
        return myUri;
    }

    public String getDisplayNameKey() {
        return myDisplayNameKey;
    }
}
