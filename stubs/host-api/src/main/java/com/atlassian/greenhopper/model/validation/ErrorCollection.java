/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.model.validation;

public interface ErrorCollection {
    boolean hasAnyErrors();
    java.util.Set<Reason> getReasons();
    enum Reason {
        VALIDATION_FAILED(400), FORBIDDEN(403), NOT_FOUND(404), SERVER_ERROR(500);
        private final int myStatus;
        Reason(int status) { myStatus = status; }
        public int getHttpStatusCode() { return myStatus; }
    }
}
