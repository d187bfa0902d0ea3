/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.action;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import webwork.action.ActionContext;
import webwork.action.ActionSupport;

public class JiraWebActionSupport extends ActionSupport implements com.atlassian.jira.util.ErrorCollection {
    private final Map<String, String> myErrors = new LinkedHashMap<String, String>();
    private String myReturnUrl;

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

    public String getReturnUrl() {
        return myReturnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        myReturnUrl = returnUrl;
    }

    public Map<String, String> getErrors() {
        return myErrors;
    }

    /** Whether the logged-in user has the (numbered) global permission. */
    protected boolean hasPermission(int permissionId) {
        JiraAuthenticationContext context = ComponentAccessor.getJiraAuthenticationContext();
        return ComponentAccessor.getPermissionManager().hasPermission(permissionId, context.getLoggedInUser());
    }

    public String htmlEncode(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static final String ERROR = "error";

    public String getText(String key, Object... parameters) {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key, parameters);
    }

    /** Whether the logged-in user has the global permission. */
    protected boolean hasGlobalPermission(com.atlassian.jira.permission.GlobalPermissionKey permissionKey) {
        return ComponentAccessor.getComponent(com.atlassian.jira.security.GlobalPermissionManager.class).hasPermission(permissionKey, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }

    public void addError(String field, String message) {
        myErrors.put(field, message);
    }

    public boolean hasAnyErrors() {
        return !myErrors.isEmpty() || !errorMessages.isEmpty();
    }

    protected java.util.Collection<String> errorMessages = new java.util.ArrayList<>();
    private final java.util.Set<Reason> myReasons = new java.util.HashSet<>();

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public java.util.Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public void addErrorCollection(com.atlassian.jira.util.ErrorCollection errors) {
        errorMessages.addAll(errors.getErrorMessages());
        myErrors.putAll(errors.getErrors());
        myReasons.addAll(errors.getReasons());
    }

    public java.util.Set<Reason> getReasons() {
        return myReasons;
    }

    public void addReason(Reason reason) {
        myReasons.add(reason);
    }
}
