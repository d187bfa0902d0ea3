/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.service;

public interface ServiceOutcome<T> {
    boolean isValid();
    T getValue();
    com.atlassian.greenhopper.model.validation.ErrorCollection getErrors();
}
