/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.api.model;

/** A property of a model object to fetch along with it. */
public class Expansion {
    private final String myPropertyName;

    public Expansion(String propertyName) {
        myPropertyName = propertyName;
    }

    public String getPropertyName() {
        return myPropertyName;
    }
}
