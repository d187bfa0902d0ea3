/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.content.service;

import com.atlassian.confluence.content.service.space.SpaceLocator;

public interface SpaceService {
    SpaceLocator getKeySpaceLocator(String spaceKey);
}
