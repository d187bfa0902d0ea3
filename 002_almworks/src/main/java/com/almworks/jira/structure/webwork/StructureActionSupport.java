/*
 * Common base for Structure's web actions. It holds the plugin helper and cache helper that
 * subclasses and templates use for the current user, configuration, permissions and localized
 * text. It offers redirect building to the process-status page, HTML rendering of permission
 * subjects and users that respects who may see user names, and request-parameter helpers. The
 * static overloads take the helper explicitly so they can be used without an action instance.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.StructurePluginHelperInternal;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.web.FunnelledActionSupport;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.opensymphony.util.TextUtils;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webwork.action.ActionContext;
import webwork.action.ResultException;

public abstract class StructureActionSupport extends FunnelledActionSupport {
  protected final StructurePluginHelper myHelper;
  protected final StructureCacheHelper myCacheHelper;

  public StructureActionSupport(StructurePluginHelper helper) {
    myHelper = helper;
    myCacheHelper = helper.getCacheHelper();
  }

  /**
   * Requests for a bundle named after this class are redirected to the plugin's shared message
   * bundle. Bundles are loaded with the concrete action's class loader, so the plugin's resources
   * can be found.
   */
  public ResourceBundle getTexts(String bundleName) {
    if (StructureActionSupport.class.getName().equals(bundleName)) {
      bundleName = "i18n.StructureMessages";
    }
    return ResourceBundle.getBundle(bundleName, getLocale(), getClass().getClassLoader());
  }

  /**
   * Reports the action as stopped while Structure is locked. Subclasses override this to stay
   * available during the lock.
   */
  protected boolean checkStopped() {
    return myHelper.isStructureLocked();
  }

  protected void requireStructureAccessible() throws ResultException {
    if (!myHelper.isStructureAvailableToCurrentUser()) {
      throw new ResultException("securitybreach");
    }
  }

  /**
   * Builds the link from the concrete class's simple name plus the current query string. For
   * example, an action class Foo handling "?id=5" gives "/secure/Foo.jspa?id=5".
   */
  public String getSelfLink() {
    StringBuilder link = new StringBuilder("/secure/");
    String className = getClass().getName();
    int lastDot = className.lastIndexOf('.');
    if (lastDot >= 0) {
      className = className.substring(lastDot + 1);
    }
    link.append(className).append(".jspa");
    // There may be no HTTP request (for example, outside request handling). The link then has no
    // query part.
    HttpServletRequest req = getHttpRequest();
    final String queryString = (req == null) ? null : req.getQueryString();
    if (queryString != null) {
      link.append('?').append(queryString);
    }
    return link.toString();
  }

  public String getSelfLinkEncoded() {
    return StructureUtil.encodeURL(getSelfLink());
  }

  public StructurePluginHelper getHelper() {
    return myHelper;
  }

  public StructurePluginHelperInternal getHelperInternal() {
    return (StructurePluginHelperInternal) myHelper;
  }

  public StructureConfiguration getConfiguration() {
    return myHelper.getConfiguration();
  }


  public String getUserKey() {
    ApplicationUser user = myHelper.getUser();
    return StructureUtil.getUserKey(user);
  }

  public String getUserName() {
    ApplicationUser user = myHelper.getUser();
    return user == null ? "" : user.getName();
  }

  public ApplicationUser getLoggedInUser() {
    return myHelper.getUser();
  }

  public boolean isLoggedIn() {
    return myHelper.getUser() != null;
  }

  protected String getRedirectToProcess(long processId) throws ResultException {
    return getRedirectToProcess(processId, false, false);
  }

  /**
   * A process id of zero or less is treated as a scheduling failure. Otherwise the flags are
   * appended as query parameters: id 42 with forAdmin gives
   * "/secure/StructureProcessStatus.jspa?processId=42&forAdmin=true".
   */
  protected String getRedirectToProcess(long processId, boolean forAdmin, boolean skipLock) throws ResultException {
    if (processId <= 0) {
      throw new ResultException("error", getText("s.sync.error.scheduling", "processId = " + processId));
    }
    String url = "/secure/StructureProcessStatus.jspa?processId=" + processId;
    if (forAdmin) {
      url += "&forAdmin=true";
    }
    if (skipLock) {
      url += "&skipLock=true";
    }
    setReturnUrl(url);
    return getRedirect();
  }

  @HtmlSafe
  public String getSubjectTextHtml(PermissionSubject subject) {
    return getSubjectTextHtml(subject, myHelper);
  }

  /**
   * Every user, group, project and role name is HTML-escaped before it goes into the localized
   * message. A role or project that can no longer be found shows as "?".
   */
  @HtmlSafe
  public static String getSubjectTextHtml(PermissionSubject subject, StructurePluginHelper helper) {
    if (subject == null) {
      return "";
    }
    final I18nHelper i18n = helper.getI18n();
    if (subject instanceof PermissionSubject.Anyone) {
      return i18n.getText("s.permissions.subject.anyone");
    } else if (subject instanceof PermissionSubject.JiraUser) {
      String userKey = ((PermissionSubject.JiraUser) subject).getUserKey();
      String userName = StructureUtil.getUserNameByKey(userKey);
      return i18n.getText("s.permissions.subject.user", TextUtils.htmlEncode(userName));
    } else if (subject instanceof PermissionSubject.JiraGroup) {
      return i18n.getText("s.permissions.subject.group", TextUtils.htmlEncode(((PermissionSubject.JiraGroup) subject).getGroupName()));
    } else if (subject instanceof PermissionSubject.ProjectRole) {
      PermissionSubject.ProjectRole pr = (PermissionSubject.ProjectRole) subject;
      ProjectRole role = helper.getProjectRoleManager().getProjectRole(pr.getRoleId());
      // A project id of 0 means the role applies in any project, so no project is looked up.
      if (pr.getProjectId() == 0) {
        return i18n.getText("s.permissions.subject.role.anyproj", TextUtils.htmlEncode(role == null ? "?" : role.getName()));
      } else {
        Project project = helper.getProjectManager().getProjectObj(pr.getProjectId());
        return i18n.getText("s.permissions.subject.role",
          TextUtils.htmlEncode(project == null ? "?" : project.getName()),
          TextUtils.htmlEncode(role == null ? "?" : role.getName()));
      }
    }
    // Reached for subject types that none of the branches above handle.
    return "?";
  }

  public ProjectManager getProjectManager() {
    return myHelper.getProjectManager();
  }

  public String getStaticResourcePrefix() {
    return getWebResourceManager().getStaticResourcePrefix();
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

  public boolean isCluster() {
    return CommonUtil.isDataCenter();
  }

  @HtmlSafe
  public String formatSubject(PermissionSubject subject) {
    return formatSubject(subject, myHelper);
  }

  @HtmlSafe
  public String formatApplicationUser(ApplicationUser user) {
    return formatUser(user, myHelper);
  }

  /**
   * Users are rendered with formatUser, so visibility rules and display names apply. Other subject
   * types use the plain subject text.
   */
  @HtmlSafe
  public static String formatSubject(PermissionSubject subject, StructurePluginHelper helper) {
    if (subject == null) {
      return "";
    } else if (subject instanceof PermissionSubject.JiraUser) {
      return formatUser(((PermissionSubject.JiraUser) subject).getUserKey(), helper);
    } else {
      return getSubjectTextHtml(subject, helper);
    }
  }

  @HtmlSafe
  public String formatUser(String userKey) {
    return formatUser(userKey, myHelper);
  }

  @HtmlSafe
  public static String formatUser(String userKey, StructurePluginHelper helper) {
    ApplicationUser user = StructureUtil.getUserByKey(userKey);
    return formatUser(user, helper);
  }

  @NotNull
  @HtmlSafe
  public static String formatUser(@Nullable ApplicationUser user, StructurePluginHelper helper) {
    if (user == null) {
      return "";
    }
    String userName = user.getName();
    if (StringUtils.isEmpty(userName)) {
      return "";
    }
    if (!canSeeUser(user.getKey(), helper))
      return "<span class=\"s-someone\">" + helper.getI18n().getText("s.manage.user.someone") + "</span>";

    String result = userName;
    String fullName = StructureUtil.nn(user.getDisplayName());
    if (fullName.length() > 0 && !fullName.equals(userName))
      result += " (" + fullName + ") ";
    return TextUtils.htmlEncode(result);
  }

  public boolean canSeeUser(String userKey) {
    return canSeeUser(userKey, myHelper);
  }

  public static boolean canSeeUser(String userKey, StructurePluginHelper helper) {
    return canSeeUser(userKey, StructureAuth.getUser(), helper);
  }

  /**
   * Callers may always see themselves. Seeing other users needs Jira admin rights or the user
   * picker global permission. With a null caller, the self check is false.
   */
  public static boolean canSeeUser(String userKey, ApplicationUser caller, StructurePluginHelper helper) {
    boolean itsme = caller != null && userKey.equals(caller.getKey());
    boolean canbrowse = helper.isAdmin(caller) ||  helper.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.USER_PICKER, caller);
    return canbrowse || itsme;
  }

  public String getPageNameForViewSettings(StructurePage page) {
    if (page == null) return "";
    if (page == StructurePage.PROJECT_TAB) return getText("s.pages.all-project-tabs");
    // The page id is wrapped in plus signs to form the message key, so a page with id "x" uses
    // "s.pages.+x+".
    return getText("s.pages.+" + page.getId() + "+");
  }

  @HtmlSafe
  public String jsEncode(String s) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if ((c > '0' && c < '9') || (c == '-') || (c == ' ') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  /**
   * Resolves the text's key with its stored arguments through the action's own getText.
   */
  @HtmlSafe
  public String getText(I18nText text) {
    return getText(text.getI18nKey(), text.getArguments());
  }

  public boolean isSyncEnabledOrInstalled() {
    return getHelperInternal().isSyncEnabledOrInstalled();
  }

  /**
   * Utility method for processing check boxes
   */
  public void collectCheckedParams(String paramPrefix, Consumer<String> consumer) {
    // Goes through the single-valued request parameters. For each name that starts with the prefix
    // and whose value getBoolean reads as true, the rest of the name goes to the consumer. For
    // example, prefix "sel-" and a checked "sel-15" deliver "15". Non-string keys are skipped.
    Map formParams = ActionContext.getSingleValueParameters();
    for (Object param : formParams.keySet()) {
      if (!(param instanceof String)) {
        continue;
      }
      String paramName = (String) param;
      if (!paramName.startsWith(paramPrefix)) continue;
      if (!getBoolean(paramName)) continue;
      consumer.accept(paramName.substring(paramPrefix.length()));
    }
  }
}
