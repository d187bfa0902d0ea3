/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.core.service;

public class NotValidException extends RuntimeException {
    public NotValidException(String message) {
        super(message);
    }
}
