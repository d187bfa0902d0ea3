/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.user;

import java.io.Serializable;

/** The lasting key of a user. */
public final class UserKey implements Serializable {
    private final String myId;

    public UserKey(String id) {
        if (id == null) throw new IllegalArgumentException("null user key");
        myId = id;
    }


    public String getStringValue() {
        return myId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && ((UserKey) o).myId.equals(myId);
    }

    @Override
    public int hashCode() {
        return myId.hashCode();
    }

    @Override
    public String toString() {
        return myId;
    }
}
