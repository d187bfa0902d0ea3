/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.api.model.content;

public enum ContentRepresentation {
    STORAGE
}
