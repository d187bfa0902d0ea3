/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.action;

import java.io.IOException;

import webwork.action.ActionContext;
import webwork.action.ActionSupport;

public class JiraWebActionSupport extends ActionSupport {
    /** Sends the browser to the url and answers that no view is to be shown. */
    public String getRedirect(String url) {
        try {
            ActionContext.getResponse().sendRedirect(url);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return NONE;
    }
}
