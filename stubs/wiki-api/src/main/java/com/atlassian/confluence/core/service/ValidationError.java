/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.core.service;

public class ValidationError {
    private final String myMessageKey;
    private final Object[] myArgs;

    public ValidationError(String messageKey, Object... args) {
        myMessageKey = messageKey;
        myArgs = args;
    }

    public String getMessageKey() {
        return myMessageKey;
    }

    public Object[] getArgs() {
        return myArgs;
    }
}
