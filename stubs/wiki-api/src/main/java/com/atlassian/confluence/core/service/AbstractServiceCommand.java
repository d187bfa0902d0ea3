/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.core.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Checks authorisation, then validity, then runs. */
public abstract class AbstractServiceCommand implements ServiceCommand {
    private List<ValidationError> myErrors;

    @Override
    public void execute() {
        if (!isAuthorized()) throw new NotAuthorizedException("not authorized: " + getClass().getSimpleName());
        if (!isValid()) throw new NotValidException("not valid: " + getClass().getSimpleName());
        executeInternal();
    }

    @Override
    public boolean isValid() {
        return getValidationErrors().isEmpty();
    }

    @Override
    public Collection<ValidationError> getValidationErrors() {
        if (myErrors == null) {
            myErrors = new ArrayList<>();
            validateInternal(myErrors);
        }
        return myErrors;
    }

    protected abstract void validateInternal(List<ValidationError> errors);

    protected abstract void executeInternal();
}
