/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.user;

public class ConfluenceUserImpl implements ConfluenceUser {
    private final String myName;

    public ConfluenceUserImpl(String name) {
        myName = name;
    }

    @Override
    public String getName() {
        return myName;
    }

    @Override
    public String toString() {
        return myName;
    }
}
