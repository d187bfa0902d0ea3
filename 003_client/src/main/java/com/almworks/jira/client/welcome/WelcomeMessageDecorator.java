/*
 * Servlet filter that asks Jira's page builder to include the plugin's welcome-message web
 * resource for logged-in users who have not dismissed it. Dismissal is a boolean in the user's
 * property set, read by isWelcomeMessageDismissed and set by dismissWelcomeMessage. The request
 * parameter showJCPLWelcomeMessage=true forces the resource even when it was dismissed, including
 * for anonymous requests. Errors while requiring it go to LoggerHelper, so the request still goes
 * down the chain.
 */
package com.almworks.jira.client.welcome;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class WelcomeMessageDecorator implements Filter {
  private static final String PROPERTY_WELCOME_MESSAGE_DISMISSED = "com.almworks.jira.plugin.jiraclient.welcomeMessageDismissed";
  private final LoggerHelper myLogger = LoggerHelper.getLogger("servlet-filter problem", getClass());
  private final PageBuilderService myPageBuilder;
  private final JiraAuthenticationContext myAuthenticationContext;
  private final UserPropertyManager myUserPropertyManager;

  public WelcomeMessageDecorator(PageBuilderService pageBuilder,
                                 JiraAuthenticationContext authenticationContext, UserPropertyManager userPropertyManager)
  {
    myPageBuilder = pageBuilder;
    myAuthenticationContext = authenticationContext;
    myUserPropertyManager = userPropertyManager;
  }

  private void appendNotification(boolean debug) {
    final ApplicationUser user = myAuthenticationContext.getUser();
    if (isWelcomeMessageDismissed(user, myUserPropertyManager) && !debug)
      return;

    myPageBuilder.assembler().resources()
      .requireWebResource("com.almworks.jira.plugin.jiraclient:use-jira-client-message");
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
    throws IOException, ServletException
  {
    // The try keeps a failure here from blocking the page; only ThreadDeath, rethrown by
    // handleThrowable, escapes.
    try {
      appendNotification(isDebug(servletRequest));
    } catch (Throwable t) {
      myLogger.handleThrowable(t);
    }
    filterChain.doFilter(servletRequest, servletResponse);
  }

  private static boolean isDebug(ServletRequest servletRequest) {
    // Compared ignoring case, so "TRUE" also works; an absent or other value means false.
    return "true".equalsIgnoreCase(servletRequest.getParameter("showJCPLWelcomeMessage"));
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // nothing
  }

  @Override
  public void destroy() {
    // nothing
  }

  /**
   * Anonymous users and users without a property set count as dismissed, so they see nothing
   * unless debug forces it; otherwise the stored flag decides.
   */
  public static boolean isWelcomeMessageDismissed(@Nullable ApplicationUser remoteUser,
    UserPropertyManager userPropertyManager)
  {
    if (remoteUser == null)
      return true;
    PropertySet propertySet = userPropertyManager.getPropertySet(remoteUser);
    return propertySet == null || propertySet.getBoolean(PROPERTY_WELCOME_MESSAGE_DISMISSED);
  }

  /**
   * Does nothing for an anonymous user or a missing property set; passing false shows the message
   * again on later pages.
   */
  public static void dismissWelcomeMessage(@Nullable ApplicationUser remoteUser, boolean dismiss,
    UserPropertyManager userPropertyManager)
  {
    if (remoteUser == null)
      return;

    PropertySet propertySet = userPropertyManager.getPropertySet(remoteUser);
    if (propertySet != null) {
      propertySet.setBoolean(PROPERTY_WELCOME_MESSAGE_DISMISSED, dismiss);
    }
  }
}
