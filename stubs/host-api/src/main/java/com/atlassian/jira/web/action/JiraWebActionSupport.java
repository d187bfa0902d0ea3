/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.action;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import com.atlassian.jira.security.PermissionManager;

/** Base of web actions: return URL, field errors, permission checks of the logged-in user, redirects. */
public class JiraWebActionSupport extends ActionSupport implements com.atlassian.jira.util.ErrorCollection, com.atlassian.jira.util.I18nHelper {
    public static final String ERROR = "error";

    /** The action's logger. */
    protected final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(getClass());

    private final Map<String, String> myErrors = new LinkedHashMap<String, String>();
    private String myReturnUrl;

    /** As getRedirect(url); a url off this host is followed only when allowUnsafeRedirect, else the browser goes to the host's start page. */
    public String getRedirect(String url, boolean allowUnsafeRedirect) {
        boolean local = url.startsWith("/") && !url.startsWith("//");
        return getRedirect(local || allowUnsafeRedirect ? url : "/");
    }

    /** Sends the browser to the url and answers that no view is to be shown. */
    public String getRedirect(String url) {
        // Sends any url as given, unlike the host, whose one-argument form behaves as
        // getRedirect(url, false).
        try {
            ActionContext.getResponse().sendRedirect(url);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return NONE;
    }

    /** Sends the browser to the url even where the page would otherwise stay (inline dialogs); no view is shown. */
    public String forceRedirect(String url) {
        return getRedirect(url);
    }

    public DateTimeFormatter getDateTimeFormatter() {
        return ComponentAccessor.getComponent(DateTimeFormatter.class).forLoggedInUser();
    }

    public GlobalPermissionManager getGlobalPermissionManager() {
        return ComponentAccessor.getComponent(GlobalPermissionManager.class);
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

    public String getText(String key, Object... parameters) {
        return MessageFormat.format(getText(key), parameters);
    }

    /** As ActionSupport's, with a ResultException's message shown as an error of the action. */
    @Override
    public String execute() throws Exception {
        try {
            return doExecute();
        } catch (webwork.action.ResultException e) {
            if (e.getMessage() != null) addErrorMessage(e.getMessage());
            return e.getResult();
        }
    }

    /** The text of the action's bundle; else the logged-in user's text of the host and its plug-ins. */
    @Override
    public String getText(String key) {
        try {
            return super.getText(key);
        } catch (java.util.MissingResourceException | ClassCastException e) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key);
        }
    }

    /** The logged-in user's i18n helper. */
    public com.atlassian.jira.util.I18nHelper getI18nHelper() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
    }

    /** Whether the logged-in user has the (numbered) global permission. */
    protected boolean hasPermission(int permissionId) {
        JiraAuthenticationContext context = ComponentAccessor.getJiraAuthenticationContext();
        return ComponentAccessor.getPermissionManager().hasPermission(permissionId, context.getLoggedInUser());
    }

    public String getText(String key, String value1, String value2) {
        return getText(key, new Object[]{value1, value2});
    }

    public String getUnescapedText(String key) {
        return getText(key);
    }

    public java.util.Set<String> getKeysForPrefix(String prefix) {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getKeysForPrefix(prefix);
    }

    /** Whether the logged-in user has the (numbered) permission on the issue (its project's). */
    protected boolean hasIssuePermission(int permissionId, com.atlassian.jira.issue.Issue issue) {
        return ComponentAccessor.getPermissionManager().hasPermission(permissionId, issue, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }

    /** As hasPermission, for views. */
    public boolean isHasPermission(int permissionId) {
        return hasPermission(permissionId);
    }

    public com.atlassian.jira.config.properties.ApplicationProperties getApplicationProperties() {
        return ComponentAccessor.getApplicationProperties();
    }

    /** Whether the logged-in user has the global permission. */
    protected boolean hasGlobalPermission(GlobalPermissionKey permissionKey) {
        return ComponentAccessor.getComponent(GlobalPermissionManager.class).hasPermission(permissionKey, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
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
  public void addError(String field, String message) { myErrors.put(field, message); }
  public void addErrors(Map<String, String> errors) { myErrors.putAll(errors); }
  /** Whether a field error or an error message was added, as the host counts both. */
  public boolean hasAnyErrors() { return !myErrors.isEmpty() || !errorMessages.isEmpty(); }
  protected java.util.Collection<String> errorMessages = new java.util.ArrayList<>();
  private final java.util.Set<com.atlassian.jira.util.ErrorCollection.Reason> myReasons = new java.util.HashSet<>();
  public void addErrorMessage(String message) { errorMessages.add(message); }
  public java.util.Collection<String> getErrorMessages() { return errorMessages; }
  public void addErrorCollection(com.atlassian.jira.util.ErrorCollection errors) { errorMessages.addAll(errors.getErrorMessages()); myErrors.putAll(errors.getErrors()); myReasons.addAll(errors.getReasons()); }
  public java.util.Set<com.atlassian.jira.util.ErrorCollection.Reason> getReasons() { return myReasons; }
  public void addReason(com.atlassian.jira.util.ErrorCollection.Reason reason) { myReasons.add(reason); }
  /** The logged-in user, null when anonymous. */
  public com.atlassian.jira.user.ApplicationUser getLoggedInUser() { return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(); }
  /** The request the action runs for. */
  public javax.servlet.http.HttpServletRequest getHttpRequest() { return ActionContext.getRequest(); }
  /** Whether the action runs in an inline dialog (parameter inline=true). */
  public boolean isInlineDialogMode() { return "true".equals(ActionContext.getRequest().getParameter("inline")); }
  /** Ends a dialog's action: in an inline dialog (parameter inline=true) or once the answer is written, no view
   *  follows (the dialog is told it is done); otherwise the browser goes to the return URL, else the start page. */
  public String returnComplete() {
    javax.servlet.http.HttpServletResponse response = ActionContext.getResponse();
    if (isInlineDialogMode() || response.isCommitted()) {
      response.setHeader("X-Atlassian-Dialog-Control", "DONE");
      return NONE;
    }
    return getRedirect(myReturnUrl != null ? myReturnUrl : "/", false);
  }
  @Override public boolean invalidInput() { return !myErrors.isEmpty() || !errorMessages.isEmpty(); }
  /** The action is done and the browser goes to the url. */
  public String returnCompleteWithInlineRedirect(String url) { return getRedirect(url); }
}
