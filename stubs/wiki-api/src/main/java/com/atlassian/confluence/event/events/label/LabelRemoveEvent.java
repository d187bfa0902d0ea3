/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.event.events.label;

public class LabelRemoveEvent extends LabelEvent {
    public LabelRemoveEvent(Object labelled) {
        super(labelled);
    }
}
