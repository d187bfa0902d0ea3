/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.reference.Reference;

public class Space {
    private final long myId;
    private final String myKey;
    private final String myName;
    private final Reference<Content> myHomepageRef;

    public Space(long id, String key, String name, Reference<Content> homepageRef) {
        myId = id;
        myKey = key;
        myName = name;
        myHomepageRef = homepageRef;
    }

    public long getId() {
        return myId;
    }

    public String getKey() {
        return myKey;
    }

    public String getName() {
        return myName;
    }

    public Reference<Content> getHomepageRef() {
        return myHomepageRef;
    }
}
