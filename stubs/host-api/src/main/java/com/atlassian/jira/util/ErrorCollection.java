/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

public interface ErrorCollection {
    boolean hasAnyErrors();
    java.util.Collection<String> getErrorMessages();
    java.util.Map<String, String> getErrors();
    java.util.Set<Reason> getReasons();
    enum Reason {
        NOT_FOUND(404), NOT_LOGGED_IN(401), FORBIDDEN(403), VALIDATION_FAILED(400), SERVER_ERROR(500);
        private final int myStatus;
        Reason(int status) { myStatus = status; }
        public int getHttpStatusCode() { return myStatus; }
        /** The reason with the highest HTTP status, or null for none. */
        public static Reason getWorstReason(java.util.Collection<Reason> reasons) {
            Reason worst = null;
            for (Reason r : reasons) if (worst == null || r.myStatus > worst.myStatus) worst = r;
            return worst;
        }
    }
    void addErrorMessage(String message);
    void addError(String field, String message);
    void addErrorCollection(ErrorCollection errors);
    void addReason(Reason reason);
}
