/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.event.type.EventDispatchOption;

public class UpdateIssueRequest {
    private final EventDispatchOption myEventDispatchOption;
    private final boolean mySendMail;

    private UpdateIssueRequest(EventDispatchOption eventDispatchOption, boolean sendMail) {
        myEventDispatchOption = eventDispatchOption;
        mySendMail = sendMail;
    }

    /** The event the update sends (the issue-updated event unless the request says otherwise). */
    public EventDispatchOption getEventDispatchOption() { return myEventDispatchOption; }
    public boolean isSendMail() { return mySendMail; }

    public static Builder builder() { return new Builder(); }
    public static class Builder {
        private EventDispatchOption myEventDispatchOption = EventDispatchOption.ISSUE_UPDATED;
        private boolean mySendMail = true;

        public Builder eventDispatchOption(EventDispatchOption option) { myEventDispatchOption = option; return this; }
        public Builder sendMail(boolean sendMail) { mySendMail = sendMail; return this; }
        public UpdateIssueRequest build() { return new UpdateIssueRequest(myEventDispatchOption, mySendMail); }
    }
}
