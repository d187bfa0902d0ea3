/*
 * Web action behind the plugin's admin configuration page. doExecute lets administrators through
 * and sends anyone else to the login page with a return path back here. It answers "cannotAccess"
 * when the request URI is unavailable. The page then reads license text, validity and a license
 * management link through the public getters. Its message texts come from a fixed resource bundle
 * that replaces this class's own bundle name.
 */
package com.almworks.jira.client;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import java.net.URI;
import java.util.ResourceBundle;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;

public class JIRAClientAdmin extends JiraWebActionSupport {
  private static final Logger log = LoggerFactory.getLogger(JIRAClientAdmin.class);
  private final ThirdPartyPluginLicenseStorageManager myLicenseManager;
  private final UserManager myUserManager;
  private final LoginUriProvider myLoginUriProvider;
  private final ApplicationProperties myAppProps;

  private static final String I18N_CLASS = "com.almworks.jira.client.Messages";

  public JIRAClientAdmin(ThirdPartyPluginLicenseStorageManager licenseManager, UserManager userManager,
               LoginUriProvider loginUriProvider, ApplicationProperties applicationProperties)
  {
    myLicenseManager = licenseManager;
    myUserManager = userManager;
    myLoginUriProvider = loginUriProvider;
    myAppProps = applicationProperties;
  }

  @Override
  protected String doExecute() throws Exception {
    if (userHasPermission())
      return "success";
    // The login provider is given a path relative to the web app, so the context path is removed
    // first.
    String redirectAfterLogin = getRelativeRequestUriStripContextPath();
    if (redirectAfterLogin == null)
      return "cannotAccess";
    return getRedirect(myLoginUriProvider.getLoginUri(URI.create(redirectAfterLogin)).toASCIIString());
  }

  /**
   * @return what's left after `http://site.example:80/context` in `http://site.example:80/context/first/second`
   */
  @Nullable
  private static String getRelativeRequestUriStripContextPath() {
    HttpServletRequest request = ActionContext.getRequest();
    String requestUri = request == null ? null : request.getRequestURI();
    if (requestUri == null)
      return null;
    String contextPath = request.getContextPath();
    // Example: "/jira/secure/Admin.jspa" with context "/jira" becomes "/secure/Admin.jspa". A URI
    // that doesn't start with the context path is returned unchanged.
    if (requestUri.startsWith(contextPath))
      requestUri = requestUri.substring(contextPath.length());
    return requestUri;
  }

  private boolean userHasPermission() {
    String user = myUserManager.getRemoteUsername();
    try {
      // If isAdmin is absent from the running SAL API, the NoSuchMethodError falls back to
      // checking for system administrator only.
      return user != null && (myUserManager.isAdmin(user) || myUserManager.isSystemAdmin(user));
    } catch (NoSuchMethodError e) {
      return user != null && myUserManager.isSystemAdmin(user);
    }
  }

  public String getLicenseMessage() {
    final String stem = "config-page.success.licensemessage.";
    try {
      // Only the first license from getLicense counts, since the loop body returns at once. A
      // valid evaluation license gets a message without the description; other valid licenses and
      // invalid ones pass the description as the message argument.
      for (PluginLicense license : myLicenseManager.getLicense()) {
        String description = license.getDescription();
        return license.isValid()
            ? license.isEvaluation()
            ? getText(stem + "valid.eval")
            : getText(stem + "valid.normal", description)
            : getText(stem + "invalid", description);
      }
      // Reached only when getLicense yields no license at all.
      return getText(stem + "nolicense");
    } catch (PluginLicenseStoragePluginUnresolvedException e) {
      log.warn("Plugin License Storage plugin is unavailable", e);
      // The message then links to the plugin manager entry for the license storage plugin, built
      // on the base URL.
      String plsUrl = myAppProps.getBaseUrl() + "/plugins/servlet/upm?fragment=manage/com.atlassian.upm.plugin-license-storage-plugin";
      return getText(stem + "nopls", plsUrl);
    }
  }

  public String getBaseUrl() {
    String s = myAppProps.getBaseUrl();
    // Returns an empty string instead of null, so callers never receive null.
    return s == null ? "" : s;
  }


  public boolean isLicenseOk() {
    try {
      // Uses the same first-license rule as getLicenseMessage. No license and an unavailable
      // storage plugin both count as not OK.
      for (PluginLicense license : myLicenseManager.getLicense()) {
        return license.isValid();
      }
    } catch (PluginLicenseStoragePluginUnresolvedException e) {
      return false;
    }
    return false;
  }

  public String getLicenseManagementUrl() {
    // The link is relative to the admin page. When UPM handles licensing it points into the plugin
    // manager; otherwise it points to the plugin's own license servlet.
    if (myLicenseManager.isUpmLicensingAware()) {
      return "../plugins/servlet/upm?fragment=manage/com.almworks.jira.plugin.jiraclient";
    } else {
      return "../plugins/servlet/jiraclient/license";
    }
  }

  @Override
  public ResourceBundle getTexts(String aBundleName) {
    // A request for the bundle named after this class is redirected to the Messages bundle. That
    // bundle is loaded with the plugin's class loader so the plugin's resources are found.
    if (JIRAClientAdmin.class.getName().equals(aBundleName)) {
      aBundleName = I18N_CLASS;
    }
    return ResourceBundle.getBundle(aBundleName, getLocale(), getClass().getClassLoader());
  }
}
