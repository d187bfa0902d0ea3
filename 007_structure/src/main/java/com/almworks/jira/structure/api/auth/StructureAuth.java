package com.almworks.jira.structure.api.auth;

import com.almworks.jira.structure.api.util.CallableE;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.Nullable;

/**
 * The user on whose behalf Structure works, and whether permission checks are skipped. By default
 * it is the user logged in to the host, with security in force; {@code sudo} runs code as another
 * user and/or with security overridden, and restores the previous state afterwards.
 */
public class StructureAuth {
  /**
   * Absent means the default: the host's logged-in user, with security in force.
   */
  private static final ThreadLocal<AuthContext> CONTEXT = new ThreadLocal<>();

  private StructureAuth() {}

  @Nullable
  public static ApplicationUser getUser() {
    AuthContext context = CONTEXT.get();
    // A context set by sudo wins over the host's logged-in user.
    if (context != null) return context.getUser();
    JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
    return jac == null ? null : jac.getLoggedInUser();
  }

  @Nullable
  public static String getUserKey() {
    ApplicationUser user = getUser();
    return user == null ? null : user.getKey();
  }

  public static boolean isSecurityOverridden() {
    AuthContext context = CONTEXT.get();
    // False unless a sudo on this thread asked for an override.
    return context != null && context.isSecurityOverridden();
  }

  /**
   * A fixed copy of the calling thread's context, to be used later with {@link AuthContext#sudo}.
   */
  public static AuthContext currentContext() {
    // A snapshot rather than CURRENT, so later changes on this thread do not affect it.
    return new AuthContext.Custom(getUser(), isSecurityOverridden());
  }

  /**
   * Runs {@code f} as the current user with security checks overridden.
   */
  public static <T, E extends Exception> T sudo(CallableE<T, E> f) throws E {
    // Keeps the current user and only turns security off.
    return sudo(getUser(), true, f);
  }

  /**
   * Runs {@code f} as {@code user} (null for anonymous), with security overridden or not; the host sees a given
   * {@code user} as the logged-in user meanwhile, so the host services it calls act for that user too.
   */
  public static <T, E extends Exception> T sudo(@Nullable ApplicationUser user, boolean overrideSecurity, CallableE<T, E> f) throws E {
    // The previous context is saved so that a nested sudo restores the outer one, not the default.
    AuthContext previous = CONTEXT.get();
    CONTEXT.set(new AuthContext.Custom(user, overrideSecurity));
    // For a null user the host's logged-in user is left unchanged; only Structure's own context
    // turns anonymous.
    JiraAuthenticationContext jac = user == null ? null : hostContext();
    ApplicationUser loggedIn = jac == null ? null : jac.getLoggedInUser();
    if (jac != null) jac.setLoggedInUser(user);
    try {
      return f.call();
    } finally {
      // Runs on exceptions too. The host user is restored before the thread context.
      if (jac != null) jac.setLoggedInUser(loggedIn);
      // Removing instead of setting null leaves no entry on pooled threads.
      if (previous == null) CONTEXT.remove();
      else CONTEXT.set(previous);
    }
  }

  /** The host's authentication context, or null where no host runs (the component accessor is not set up). */
  @Nullable
  private static JiraAuthenticationContext hostContext() {
    try {
      return ComponentAccessor.getJiraAuthenticationContext();
    } catch (IllegalStateException e) {
      return null;
    }
  }
}
