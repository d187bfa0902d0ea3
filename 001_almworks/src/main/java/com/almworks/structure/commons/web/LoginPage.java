/*
 * View model for the login page template. It wraps the request, the Jira login properties, the
 * login strategy, an i18n helper and the contact-administrators option. From these it answers the
 * template's questions about which elements to show and which error text to print, reading the
 * wrapped objects on each call.
 */
package com.almworks.structure.commons.web;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.atlassian.jira.bc.security.login.LoginProperties;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.util.I18nHelper;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives all data to render Login page.
 */
public class LoginPage {
  private final HttpServletRequest myRequest;
  private final LoginProperties myLoginProperties;
  private final LoginStrategy myLoginStrategy;
  private final I18nHelper myI18nHelper;
  private final boolean myAdminFormOn;

  public LoginPage(HttpServletRequest request, LoginProperties loginProperties, LoginStrategy loginStrategy,
                   I18nHelper i18nHelper, boolean adminFormOn) {
    myRequest = request;
    myLoginProperties = loginProperties;
    myLoginStrategy = loginStrategy;
    myI18nHelper = i18nHelper;
    myAdminFormOn = adminFormOn;
  }

  public String getContextPath() {
    return myRequest.getContextPath();
  }

  public boolean isPublicMode() {
    return myLoginProperties.isPublicMode();
  }

  public boolean showForgotPassword() {
    // The forgot-password link is hidden when either users or passwords are managed externally.
    return !myLoginProperties.isExternalUserManagement() && !myLoginProperties.isExternalPasswordManagement();
  }

  public boolean showRememberMe() {
    return myLoginProperties.isAllowCookies();
  }

  public boolean showCaptcha() {
    // Under the EXPLICIT strategy the captcha is hidden even when the elevated security check is
    // on.
    return myLoginProperties.isElevatedSecurityCheckShown() && !isAuthResourceUsed();
  }

  public long getCaptchaTimestamp() {
    return System.currentTimeMillis();
  }

  public boolean isAdminFormOn() {
    return myAdminFormOn;
  }

  public boolean isAuthResourceUsed() {
    return myLoginStrategy == LoginStrategy.EXPLICIT;
  }

  /**
   * Returns whether current request corresponds to submitted (POST method) Login form.
   *
   * @return True if credentials are submitted, false otherwise
   */
  public boolean isPost() {
    // Objects.equals makes a null request method count as not POST instead of throwing.
    return Objects.equals(myRequest.getMethod(), RequestMethod.POST.toString());
  }

  public boolean hasLoginErrorMessage() {
    // An error is shown only after a submitted form whose login failed, so a plain GET never shows
    // one.
    return isPost() && !myLoginProperties.isLoginSucceeded();
  }

  public String getLoginErrorMessage() {
    // The flags are checked in priority order: communication error, generic login error,
    // permission failure, captcha, then invalid credentials as the fallback. For example, a failed
    // login with only the captcha flag set reports an invalid captcha.
    if (myLoginProperties.isCommunicationError()) {
      return myI18nHelper.getText("gadget.login.error.communication");
    } else if (myLoginProperties.isLoginError()) {
      return myI18nHelper.getText("gadget.login.error.misc");
    } else if (myLoginProperties.getLoginFailedByPermissions()) {
      return myI18nHelper.getText("gadget.login.invalidloginpermissions", myLoginProperties.getContactAdminLink());
    } else if (myLoginProperties.isElevatedSecurityCheckShown()) {
      return myI18nHelper.getText("gadget.login.invalidcaptcha");
    } else {
      return myI18nHelper.getText("gadget.login.invalidlogin");
    }
  }

  public int getMinSymbolsForTOTP() {
    // Read from a dark-feature property, with 6 used as the default.
    return DarkFeatures.getInteger("structure.jira.login.totp.minSymbols", 6);
  }
}
