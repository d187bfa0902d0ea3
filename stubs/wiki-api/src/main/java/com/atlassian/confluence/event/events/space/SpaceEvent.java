/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public abstract class SpaceEvent {
    private final Space mySpace;

    protected SpaceEvent(Space space) {
        mySpace = space;
    }

    public Space getSpace() {
        return mySpace;
    }
}
