/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.applinks.api;

import java.util.Objects;

public final class ApplicationId {
    private final String myId;

    public ApplicationId(String id) {
        myId = Objects.requireNonNull(id);
    }

    public String get() {
        return myId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationId && myId.equals(((ApplicationId) o).myId);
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
