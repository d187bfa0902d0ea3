/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.core;

public class AtlassianCoreException extends Exception {
    public AtlassianCoreException(String message) {
        super(message);
    }

    public AtlassianCoreException(Throwable cause) {
        super(cause);
    }
}
