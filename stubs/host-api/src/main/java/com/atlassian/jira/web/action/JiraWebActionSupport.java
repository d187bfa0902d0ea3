/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;

import javax.servlet.http.HttpServletRequest;

public class JiraWebActionSupport extends ActionSupport {
    /** Sends the browser to a page of the host and ends the action without a view. */
    public String getRedirect(String url) throws Exception {
        HttpServletRequest request = ServletActionContext.getRequest();
        ServletActionContext.getResponse().sendRedirect(url.startsWith("/") ? request.getContextPath() + url : url);
        return NONE;
    }

    public DateTimeFormatter getDateTimeFormatter() {
        return ComponentAccessor.getComponent(DateTimeFormatter.class).forLoggedInUser();
    }

    public String getXsrfToken() {
        return ComponentAccessor.getComponent(XsrfTokenGenerator.class).generateToken(ServletActionContext.getRequest());
    }
}
