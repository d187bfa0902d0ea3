/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.content.service.space;

import com.atlassian.confluence.spaces.Space;

public interface SpaceLocator {
    /** Null when the space is not there. */
    Space getSpace();
}
