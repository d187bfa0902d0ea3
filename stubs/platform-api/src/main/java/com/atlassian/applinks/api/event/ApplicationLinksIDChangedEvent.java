/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.applinks.api.event;

import com.atlassian.applinks.api.ApplicationId;

public class ApplicationLinksIDChangedEvent extends ApplicationLinkEvent {
    private final ApplicationId myApplicationId;
    private final ApplicationId myOldApplicationId;

    public ApplicationLinksIDChangedEvent(ApplicationId applicationId, ApplicationId oldApplicationId) {
        myApplicationId = applicationId;
        myOldApplicationId = oldApplicationId;
    }

    public ApplicationId getApplicationId() {
        return myApplicationId;
    }

    public ApplicationId getOldApplicationId() {
        return myOldApplicationId;
    }
}
