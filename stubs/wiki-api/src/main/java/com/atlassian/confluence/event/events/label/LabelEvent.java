/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.event.events.label;

public abstract class LabelEvent {
    private final Object myLabelled;

    protected LabelEvent(Object labelled) {
        myLabelled = labelled;
    }

    /** The page, space or other object the label is on. */
    public Object getLabelled() {
        return myLabelled;
    }
}
