/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.action;

import java.io.IOException;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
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

    public DateTimeFormatter getDateTimeFormatter() {
        return ComponentAccessor.getComponent(DateTimeFormatter.class).forLoggedInUser();
    }

    public String getXsrfToken() {
        return ComponentAccessor.getComponent(XsrfTokenGenerator.class).generateToken(ActionContext.getRequest());
    }
}
