/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.oauth.event;

public class TokenRemovedEvent {
    private final String myUsername;

    public TokenRemovedEvent(String username) {
        myUsername = username;
    }

    public String getUsername() {
        return myUsername;
    }
}
