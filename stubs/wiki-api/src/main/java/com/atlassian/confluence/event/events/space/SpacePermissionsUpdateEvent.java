/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public class SpacePermissionsUpdateEvent extends SpaceEvent {
    public SpacePermissionsUpdateEvent(Space space) {
        super(space);
    }
}
