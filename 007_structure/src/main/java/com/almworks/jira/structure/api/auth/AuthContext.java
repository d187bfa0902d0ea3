package com.almworks.jira.structure.api.auth;

import com.almworks.jira.structure.api.util.CallableE;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.Nullable;

/**
 * A user and a security-override flag under which code runs. {@link #CURRENT} is whatever
 * {@link StructureAuth} holds on the calling thread; {@link Custom} is a fixed pair, captured for
 * running later or on another thread.
 */
public abstract class AuthContext {
  /**
   * Reads the thread's state on every call, so it follows later sudo calls. Its sudo runs f
   * directly, since the thread already has this context.
   */
  public static final AuthContext CURRENT = new AuthContext() {
    @Override
    public ApplicationUser getUser() {
      return StructureAuth.getUser();
    }

    @Override
    public boolean isSecurityOverridden() {
      return StructureAuth.isSecurityOverridden();
    }

    @Override
    public <T, E extends Exception> T sudo(CallableE<T, E> f) throws E {
      return f.call();
    }

    @Override
    public String toString() {
      return "AuthContext.CURRENT";
    }
  };

  @Nullable
  public abstract ApplicationUser getUser();

  public abstract boolean isSecurityOverridden();

  /**
   * Runs {@code f} with this context's user and security flag as the thread's context.
   */
  public <T, E extends Exception> T sudo(CallableE<T, E> f) throws E {
    // The pair is installed through StructureAuth, which restores the previous one afterwards.
    return StructureAuth.sudo(getUser(), isSecurityOverridden(), f);
  }

  /**
   * The user and flag are fixed at construction, whatever thread later uses them.
   */
  public static class Custom extends AuthContext {
    private final ApplicationUser myUser;
    private final boolean mySecurityOverridden;

    public Custom(@Nullable ApplicationUser user, boolean securityOverridden) {
      myUser = user;
      mySecurityOverridden = securityOverridden;
    }

    @Override
    public ApplicationUser getUser() {
      return myUser;
    }

    @Override
    public boolean isSecurityOverridden() {
      return mySecurityOverridden;
    }

    @Override
    public String toString() {
      // Shows the user key, or "anonymous" for a null user.
      return "AuthContext(" + (myUser == null ? "anonymous" : myUser.getKey()) + (mySecurityOverridden ? ", sudo)" : ")");
    }
  }
}
