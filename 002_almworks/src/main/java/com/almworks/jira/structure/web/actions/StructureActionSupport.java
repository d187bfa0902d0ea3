/*
 * Base for the plugin's WebWork actions: the execute, default and apply commands all run one
 * abstract action method. It records whether the request came through apply, the only command
 * marked for the XSRF check, so subclasses can insist on it. It also offers static
 * request-parameter readers, return-URL and redirect helpers, and HTML rendering of permission
 * subjects and users for templates. The static subject and user formatters take a
 * StructurePluginHelper so they work without an action instance; the instance versions pass in
 * this action's helper.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.opensymphony.util.TextUtils;

import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

import webwork.action.ActionContext;
import webwork.action.ResultException;

public abstract class StructureActionSupport extends JiraWebActionSupport {
  /**
   * Result name thrown in a ResultException when the XSRF or structure-access checks fail.
   */
  public static final String SECURITY_BREACH = "securitybreach";
  public static final String DISABLED = "disabled";
  protected final StructurePluginHelper myHelper;

  /**
   * True only while handling doApply, so requireXsrfChecked passes only for that entry point.
   */
  private boolean myXsrfChecked;
  /**
   * Once setDefaultReturnUrl has set a value, later calls to it keep overwriting that value.
   */
  private boolean myDefaultReturnUrlSet;

  public StructureActionSupport(StructurePluginHelper helper) {
    super();
    myHelper = helper;
  }

  public ResourceBundle getTexts(String aBundleName) {
    // texts for StructureActionSupport come from the common i18n.StructureMessages bundle
    String aNameToUse;
    if (StructureActionSupport.class.getName().equals(aBundleName))
      aNameToUse = "i18n.StructureMessages";
    else
      aNameToUse = aBundleName;
    return ResourceBundle.getBundle(aNameToUse, getLocale(), getClass().getClassLoader());
  }

  public final String doExecute() throws ResultException {
    // Cleared so that action() and requireXsrfChecked treat this request as unchecked.
    myXsrfChecked = false;
    return action();
  }

  @RequiresXsrfCheck
  public final String doApply() throws ResultException {
    myXsrfChecked = true;
    return action();
  }

  /**
   * The default command runs as a plain execute, without the XSRF check.
   */
  public final String doDefault() throws ResultException {
    return doExecute();
  }

  protected abstract String action() throws ResultException;

  protected boolean isExecuted() {
    return getBoolean("execute");
  }

  protected static boolean getBoolean(String name) {
    // Only a case-insensitive "true" counts; a missing or other value gives false.
    return "true".equalsIgnoreCase(StructureUtil.getSingleParameter(ActionContext.getParameters(), name));
  }

  protected static long getLong(String name) {
    return Util.nnl(StructureUtil.getSingleParameterLong(ActionContext.getParameters(), name));
  }

  protected static String getString(String name) {
    return StructureUtil.getSingleParameter(ActionContext.getParameters(), name);
  }

  protected static int getInt(String name) {
    Integer value = StructureUtil.getSingleParameterInteger(ActionContext.getParameters(), name);
    // A null result from the parameter parser becomes 0.
    return value == null ? 0 : value;
  }

  protected void requireXsrfChecked() throws ResultException {
    if (!myXsrfChecked)
      throw new ResultException(SECURITY_BREACH);
  }

  protected void requireStructureAccessible() throws ResultException {
    if (!myHelper.isStructureAvailableToCurrentUser()) {
      throw new ResultException(SECURITY_BREACH);
    }
  }

  public String getSelfLink() {
    // Builds the path from the simple class name: an action class a.b.FooAction gives
    // /secure/FooAction.jspa, plus "?" and the query string when a request exists and has one.
    StringBuilder r = new StringBuilder("/secure/");
    String className = getClass().getName();
    int k = className.lastIndexOf('.');
    if (k >= 0) {
      className = className.substring(k + 1);
    }
    r.append(className).append(".jspa");
    HttpServletRequest req = getHttpRequest();
    String queryString = req == null ? null : req.getQueryString();
    if (queryString != null) {
      r.append('?').append(queryString);
    }
    return r.toString();
  }

  public String getSelfLinkEncoded() {
    return Util.encodeURL(getSelfLink());
  }

  protected void setDefaultReturnUrl(String returnUrl) {
    // Fills the return URL only when none came with the request, or when an earlier call here set
    // it; a return URL supplied by the request is left as is.
    if (myDefaultReturnUrlSet || getReturnUrl() == null) {
      myDefaultReturnUrlSet = true;
      setReturnUrl(returnUrl);
    }
  }

  public StructurePluginHelper getHelper() {
    return myHelper;
  }

  public StructureConfiguration getConfiguration() {
    return myHelper.getConfiguration();
  }

  public String getRedirect() {
    // The return URL must already be set; the assert only runs when assertions are enabled.
    assert StringUtils.isNotBlank(getReturnUrl());
    return super.getRedirect(getReturnUrl());
  }

  public String getUserKey() {
    User user = myHelper.getUser();
    return StructureUtil.getUserKey(user);
  }

  public String getUserName() {
    User user = myHelper.getUser();
    return user == null ? "" : user.getName();
  }

  protected String getRedirectToJob(long jobId) throws ResultException {
    return getRedirectToJob(jobId, false);
  }

  protected String getRedirectToJob(long jobId, boolean forAdmin) throws ResultException {
    // A non-positive id is reported as a scheduling error result instead of a redirect.
    if (jobId <= 0) {
      throw new ResultException("error", getText("s.sync.error.scheduling", "jobId = " + jobId));
    } else {
      // jobId 42 with forAdmin gives /secure/StructureJobStatus.jspa?jobId=42&forAdmin=true, which
      // becomes the return URL used by getRedirect.
      String url = "/secure/StructureJobStatus.jspa?jobId=" + jobId;
      if (forAdmin) {
        url += "&forAdmin=true";
      }
      setReturnUrl(url);
      return getRedirect();
    }
  }

  @HtmlSafe
  public String getSubjectTextHtml(PermissionSubject subject) {
    return getSubjectTextHtml(subject, myHelper);
  }

  @HtmlSafe
  // for use without this action
  public static String getSubjectTextHtml(PermissionSubject subject, StructurePluginHelper helper) {
    // A null subject renders as empty and unknown subject types as "?"; user, group, role and
    // project names are HTML-encoded before being placed in the i18n messages.
    if (subject == null)
      return "";
    I18nHelper i18n = helper.getI18nHelper();
    if (subject instanceof PermissionSubject.Anyone) {
      return i18n.getText("s.permissions.subject.anyone");
    } else if (subject instanceof PermissionSubject.JiraUser) {
      String userKey = ((PermissionSubject.JiraUser) subject).getUserKey();
      String userName = StructureUtil.getUserNameByKey(userKey);
      return i18n.getText("s.permissions.subject.user", TextUtils.htmlEncode(userName));
    } else if (subject instanceof PermissionSubject.JiraGroup) {
      return i18n
        .getText("s.permissions.subject.group", TextUtils.htmlEncode(((PermissionSubject.JiraGroup) subject).getGroupName()));
    } else if (subject instanceof PermissionSubject.ProjectRole) {
      PermissionSubject.ProjectRole pr = (PermissionSubject.ProjectRole) subject;
      ProjectRole role = helper.getProjectRoleManager().getProjectRole(pr.getRoleId());
      // A project id of 0 selects the any-project message; otherwise a missing project or role
      // shows as "?".
      if (pr.getProjectId() == 0)
        return i18n.getText("s.permissions.subject.role.anyproj", TextUtils.htmlEncode(role == null ? "?" : role.getName()));
      Project project = helper.getProjectManager().getProjectObj(pr.getProjectId());
      return i18n.getText("s.permissions.subject.role",
        TextUtils.htmlEncode(project == null ? "?" : project.getName()),
        TextUtils.htmlEncode(role == null ? "?" : role.getName()));
    } else {
      return "?";
    }
  }

  public ProjectManager getProjectManager() {
    return myHelper.getProjectManager();
  }

  public ComponentManager getComponentManager() {
    return ComponentManager.getInstance();
  }

  public WebResourceManager getWebResourceManager() {
    return getComponentManager().getWebResourceManager();
  }

    public String getStaticResourcePrefix() {
        return getWebResourceManager().getStaticResourcePrefix();
    }

  public boolean hasError(String field) {
    Map errors = getErrors();
    // Errors are keyed by field name; a null map means there are no errors.
    return errors != null && errors.containsKey(field);
  }

  @HtmlSafe
  public String getErrorHtml(String field) {
    Map errors = getErrors();
    if (errors == null)
      return "";
    Object v = errors.get(field);
    if (v == null)
      return "";
    // The stored value is turned into a string and HTML-encoded.
    return htmlEncode(String.valueOf(v));
  }

  @HtmlSafe
  public String htmlAbbreviate(String value) {
    return Util.htmlAbbreviate(value);
  }

  @HtmlSafe
  public String htmlAbbreviateLong(String value) {
    return Util.htmlAbbreviateLong(value);
  }

  public boolean isAdmin() {
    return myHelper.isAdmin();
  }

  @HtmlSafe
  public String formatSubject(PermissionSubject subject) {
    return formatSubject(subject, myHelper);
  }

  @HtmlSafe
  public static String formatSubject(PermissionSubject subject, StructurePluginHelper helper) {
    if (subject == null)
      return "";
    // Users go through formatUser, which applies the visibility check; every other subject type
    // uses the plain subject text.
    if (subject instanceof PermissionSubject.JiraUser) {
      return formatUser(((PermissionSubject.JiraUser) subject).getUserKey(), helper);
    }
    return getSubjectTextHtml(subject, helper);
  }

  @HtmlSafe
  public String formatUser(String userKey) {
    return formatUser(userKey, myHelper);
  }

  @HtmlSafe
  public static String formatUser(String userKey, StructurePluginHelper helper) {
    User user = StructureUtil.getUserByKey(userKey);
    String userName = user == null ? null : user.getName();
    // An unknown user or an empty name yields an empty string before visibility is even checked.
    if (userName == null || userName.length() == 0)
      return "";
    // A caller who may not see the user gets a placeholder span instead of the name.
    if (!canSeeUser(userKey, helper))
      return "<span class=\"s-someone\">" + helper.getI18nHelper().getText("s.manage.user.someone") + "</span>";
    String r = userName;
    String fullname = Util.nn(user.getDisplayName());
    // The display name is added only when it is non-empty and differs from the login name: login
    // "u1" with display name "User One" gives "u1 (User One) ", trailing space included, before
    // encoding.
    if (fullname.length() > 0 && !fullname.equals(userName)) {
      r += " (" + fullname + ") ";
    }
    return TextUtils.htmlEncode(r);
  }

  public boolean canSeeUser(String userKey) {
    return canSeeUser(userKey, myHelper);
  }

  public static boolean canSeeUser(String userKey, StructurePluginHelper helper) {
    User currentUser = helper.getUser();
    return canSeeUser(userKey, currentUser, helper);
  }

  public static boolean canSeeUser(String userKey, User caller, StructurePluginHelper helper) {
    // The user is visible when the caller is that user, or when the caller is an admin or holds
    // the permission checked here; a null caller can only pass the admin or permission check.
    boolean itsme = caller != null && userKey.equals(StructureUtil.getUserKey(caller));
    boolean canbrowse = helper.isAdmin() || helper.getPermissionManager().hasPermission(27, caller);
    return canbrowse || itsme;
  }

  public String getPageNameForViewSettings(StructurePage page) {
    // A null page gives an empty string, the project tab has its own key, and any other page
    // builds its key from the page id.
    if (page == null) {
      return "";
    } else if (page == StructurePage.PROJECT_TAB) {
      return getText("s.pages.all-project-tabs");
    }
    return getText("s.pages.+" + page.getId() + "+");
  }

  @HtmlSafe
  public String jsEncode(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c > '0' && c < '9' || c == '-' || c==' ' || c>='A' && c<='Z' || c >= 'a' && c <= 'z') {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int)c));
      }
    }
    return sb.toString();
  }
}
