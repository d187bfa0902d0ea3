/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.plugins.createcontent.api.exceptions;

public class BlueprintIllegalArgumentException extends IllegalArgumentException {
    public BlueprintIllegalArgumentException(String message) {
        super(message);
    }
}
