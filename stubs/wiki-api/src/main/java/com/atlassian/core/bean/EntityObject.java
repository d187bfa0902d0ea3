/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.core.bean;

public abstract class EntityObject {
    private long myId;

    public long getId() {
        return myId;
    }

    public void setId(long id) {
        myId = id;
    }
}
