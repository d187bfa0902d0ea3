/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.applinks.api.event;

import com.atlassian.applinks.api.ReadOnlyApplicationLink;

public class ApplicationLinkDeletedEvent extends ApplicationLinkEvent {
    private final ReadOnlyApplicationLink myLink;

    public ApplicationLinkDeletedEvent(ReadOnlyApplicationLink link) {
        myLink = link;
    }

    public ReadOnlyApplicationLink getApplicationLink() {
        return myLink;
    }
}
