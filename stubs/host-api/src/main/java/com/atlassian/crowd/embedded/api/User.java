/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.crowd.embedded.api;

public interface User extends java.security.Principal {
  String getName();
  String getDisplayName();
  String getEmailAddress();
  boolean isActive();
}
