/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** Base of web actions: return URL, field errors, permission checks of the logged-in user, redirects. */
public class JiraWebActionSupport implements com.atlassian.jira.util.ErrorCollection {
  public static final String NONE = "none";

  private final Map<String, String> myErrors = new LinkedHashMap<String, String>();
  private String myReturnUrl;
  private String myRedirectUrl;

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

  /** Sends the browser to the URL; the action shows no view of its own. */
  protected String getRedirect(String url) {
    myRedirectUrl = url;
    return NONE;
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
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String INPUT = "input";
    public String getText(String key) { return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key); }
    public String getText(String key, Object... parameters) { return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key, parameters); }
    public java.util.Locale getLocale() { return ComponentAccessor.getJiraAuthenticationContext().getLocale(); }
    /** Whether the logged-in user has the global permission. */
    protected boolean hasGlobalPermission(com.atlassian.jira.permission.GlobalPermissionKey permissionKey) {
        return ComponentAccessor.getComponent(com.atlassian.jira.security.GlobalPermissionManager.class).hasPermission(permissionKey, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }
  public void addError(String field, String message) { myErrors.put(field, message); }
  public boolean hasAnyErrors() { return !myErrors.isEmpty() || !errorMessages.isEmpty(); }
  protected java.util.Collection<String> errorMessages = new java.util.ArrayList<>();
  private final java.util.Set<Reason> myReasons = new java.util.HashSet<>();
  public void addErrorMessage(String message) { errorMessages.add(message); }
  public java.util.Collection<String> getErrorMessages() { return errorMessages; }
  public void addErrorCollection(com.atlassian.jira.util.ErrorCollection errors) { errorMessages.addAll(errors.getErrorMessages()); myErrors.putAll(errors.getErrors()); myReasons.addAll(errors.getReasons()); }
  public java.util.Set<Reason> getReasons() { return myReasons; }
  public void addReason(Reason reason) { myReasons.add(reason); }
}
