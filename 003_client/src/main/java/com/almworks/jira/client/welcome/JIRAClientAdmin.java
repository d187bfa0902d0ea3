/*
 * WebWork action behind the plugin's admin page. doExecute sends admins and system admins to the
 * success view. Other users go to the login page with a redirect back to the current path, or to
 * "cannotAccess" when there is no request URI. The public getters feed the page template with the
 * license message and status, the base URL and a relative link to the plugin manager page, and
 * text lookups under this class name are sent to the plugin's Messages bundle.
 */
package com.almworks.jira.client.welcome;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.net.URI;
import java.util.ResourceBundle;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;

public class JIRAClientAdmin extends JiraWebActionSupport {
  private static final Logger log = LoggerFactory.getLogger(JIRAClientAdmin.class);
  private final PluginLicenseManager myLicenseManager;
  private final UserManager myUserManager;
  private final LoginUriProvider myLoginUriProvider;
  private final ApplicationProperties myAppProps;

  public JIRAClientAdmin(PluginLicenseManager licenseManager, UserManager manager, LoginUriProvider loginUriProvider,
    ApplicationProperties appProps)
  {
    myLicenseManager = licenseManager;
    myUserManager = manager;
    myLoginUriProvider = loginUriProvider;
    myAppProps = appProps;
  }

  @Override
  protected String doExecute() throws Exception {
    if (userHasPermission()) {
      return SUCCESS;
    } else {
      // The login URI takes a path relative to the context, so the context path is stripped:
      // "/jira/secure/X.jspa" with context "/jira" becomes "/secure/X.jspa".
      String redirectAfterLogin = getRelativeRequestUriStripContextPath();
      if (redirectAfterLogin == null) {
        return "cannotAccess";
      }
      return getRedirect(myLoginUriProvider.getLoginUri(URI.create(redirectAfterLogin)).toASCIIString());
    }
  }

  @Nullable
  private static String getRelativeRequestUriStripContextPath() {
    final HttpServletRequest request = ActionContext.getRequest();
    String requestUri = request == null ? null : request.getRequestURI();
    if (requestUri == null)
      return null;
    String contextPath = request.getContextPath();
    if (requestUri.startsWith(contextPath)) {
      requestUri = requestUri.substring(contextPath.length());
    }
    return requestUri;
  }

  private boolean userHasPermission() {
    String user = myUserManager.getRemoteUsername();
    try {
      // An anonymous user never has permission; in the fallback below only system admins pass.
      return user != null && (myUserManager.isAdmin(user) || myUserManager.isSystemAdmin(user));
    } catch (NoSuchMethodError e) {
      // isAdmin is missing in older UserManager versions
      return user != null && myUserManager.isSystemAdmin(user);
    }
  }

  /**
   * Only the first license the manager yields decides the text. The "invalid" and "valid.normal"
   * keys get the license description as an argument, "valid.eval" gets none, and no license at all
   * gives the "nolicense" key.
   */
  public String getLicenseMessage() {
    final String stem = "config-page.success.licensemessage.";
    for(PluginLicense license : myLicenseManager.getLicense()) {
      String descr = license.getDescription();
      return !license.isValid() ? getText(stem + "invalid", descr)
        : license.isEvaluation() ? getText(stem + "valid.eval")
        : getText(stem + "valid.normal", descr);
    }
    return getText(stem + "nolicense");
  }

  public String getBaseUrl() {
    String url = myAppProps.getBaseUrl();
    // Gives "" instead of null so the template always has a string.
    return url == null ? "" : url;
  }

  /**
   * True only when a license is present and valid.
   */
  public boolean isLicenseOk() {
    for (PluginLicense license : myLicenseManager.getLicense()) {
      return license.isValid();
    }
    return false;
  }

  public String getLicenseManagementUrl() {
    return "../plugins/servlet/upm?fragment=manage/com.almworks.jira.plugin.jiraclient";
  }

  private static final String I18N_CLASS = "com.almworks.jira.client.Messages";

  @SuppressWarnings("rawtypes")
  @Override
  public ResourceBundle getTexts(String aBundleName) {
    // Lookups for this action's own class name are redirected to the plugin bundle; any other name
    // is loaded as given, with the action's locale and this plugin's class loader.
    if (JIRAClientAdmin.class.getName().equals(aBundleName)) {
      aBundleName = I18N_CLASS;
    }
    return ResourceBundle.getBundle(aBundleName, getLocale(), getClass().getClassLoader());
  }
}
