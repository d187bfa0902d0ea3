/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

public interface ErrorCollection {
  void addError(String field, String message);

  void addErrorMessage(String message);

  void addErrorCollection(ErrorCollection errors);

  boolean hasAnyErrors();

  Map<String, String> getErrors();

  Collection<String> getErrorMessages();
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
    void addReason(Reason reason);
}
