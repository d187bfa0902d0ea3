/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.core.service;

import java.util.Collection;

public interface ServiceCommand {
    /** Throws NotAuthorizedException or NotValidException when the command may not run. */
    void execute();

    boolean isAuthorized();

    boolean isValid();

    Collection<ValidationError> getValidationErrors();
}
