/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ListBuilder;

public interface SpaceManager {
    /** Null when no space has this key. */
    Space getSpace(String spaceKey);

    ListBuilder<Space> getSpaces(SpacesQuery query);
}
