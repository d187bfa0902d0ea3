/*
 * Before passing each request on, decides whether to add the welcome message web resource to the
 * page. The logged-in user and the user property manager come from compatibility helpers that can
 * return null. A per-user boolean property records dismissal; isWelcomeMessageDismissed reads it
 * and dismissWelcomeMessage writes it. Errors in this step go to a LoggerHelper, which downgrades
 * repeats to info.
 */
package com.almworks.jira.client;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Servlet filter that requires the welcome message web resource on each request,
 * unless the logged in user has dismissed the message.
 */
public class WelcomeMessageDecorator implements Filter {
  /**
   * User property key for the dismissed flag, shared by the read and the write.
   */
  private static final String PROPERTY_WELCOME_MESSAGE_DISMISSED = "com.almworks.jira.plugin.jiraclient.welcomeMessageDismissed";

  /**
   * Its default message labels every throwable caught from appendNotification.
   */
  private final LoggerHelper myLogger = LoggerHelper.getLogger("servlet-filter problem", getClass());
  private final WebResourceManager myWebResourceManager;
  private final JiraAuthenticationContext myAuthenticationContext;


  public WelcomeMessageDecorator(WebResourceManager webResourceManager, JiraAuthenticationContext authenticationContext) {
    myWebResourceManager = webResourceManager;
    myAuthenticationContext = authenticationContext;
  }


  private void appendNotification(boolean debug) {
    ApplicationUser user = Jira42CompatibilityUtil.getLoggedInUser(myAuthenticationContext);
    UserPropertyManager propertyManager = Jira42CompatibilityUtil.getUserPropertyManager();
    // && binds tighter than ||, so the debug flag alone forces the resource even without a
    // property manager. Otherwise the resource needs a property manager and a user who has not
    // dismissed the message.
    if (propertyManager != null && !isWelcomeMessageDismissed(propertyManager, user) || debug) {
      myWebResourceManager.requireResource("com.almworks.jira.plugin.jiraclient:use-jira-client-message");
    }
  }

  /**
   * Any failure while adding the welcome message is logged and never stops the filter chain.
   */
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    try {
      appendNotification(isDebug(servletRequest));
    } catch (Throwable t) {
      myLogger.handleThrowable(t);
    }
    // Sits outside the try, so the request continues whatever appendNotification threw, except
    // ThreadDeath, which handleThrowable rethrows.
    filterChain.doFilter(servletRequest, servletResponse);
  }

  /**
   * @return `true` if display parameter present to force the display of the welcome message.
   */
  private static boolean isDebug(ServletRequest servletRequest) {
    return "true".equalsIgnoreCase(servletRequest.getParameter("showJCPLWelcomeMessage"));
  }

  public void init(FilterConfig filterConfig) throws ServletException {
  }

  public void destroy() {
  }

  public static boolean isWelcomeMessageDismissed(UserPropertyManager userProperties, @Nullable ApplicationUser user) {
    // A null user counts as dismissed, so the message appears for such a request only when debug
    // is set.
    if (user == null)
      return true;
    PropertySet propertySet = userProperties.getPropertySet(user);
    // A user without a property set also counts as dismissed.
    return propertySet == null || propertySet.getBoolean(PROPERTY_WELCOME_MESSAGE_DISMISSED);
  }

  public static void dismissWelcomeMessage(@Nullable UserPropertyManager userProperties, @Nullable ApplicationUser user, boolean dismiss) {
    // Does nothing when the manager or the user is null, matching the nulls the compatibility
    // helpers can return.
    if (userProperties == null || user == null)
      return;
    PropertySet propertySet = userProperties.getPropertySet(user);
    if (propertySet != null) {
      // Passing false clears the flag, so the message is shown again.
      propertySet.setBoolean(PROPERTY_WELCOME_MESSAGE_DISMISSED, dismiss);
    }
  }
}
