package com.almworks.jira.structure.savedcolumn;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.Nullable;

/**
 * The context of the current user, as the request or the caller's security override set it at the moment the
 * context is made.
 */
public class SimpleSavedColumnContext implements SavedColumnContext {
  /** Checks off, no user: for backup, restore and the resolution of view columns. */
  public static final SavedColumnContext SUDO_CONTEXT = new SimpleSavedColumnContext(null, true);

  @Nullable
  private final String myUserKey;
  private final boolean mySecurityOverridden;

  public SimpleSavedColumnContext() {
    // User and override are read once, here; later changes to the auth state don't reach this
    // context.
    this(userKey(StructureAuth.getUser()), StructureAuth.isSecurityOverridden());
  }

  public SimpleSavedColumnContext(@Nullable String userKey, boolean securityOverridden) {
    myUserKey = userKey;
    mySecurityOverridden = securityOverridden;
  }

  private static String userKey(ApplicationUser user) {
    // No user gives a null key, which makes the context anonymous.
    return user == null ? null : user.getKey();
  }

  @Nullable
  @Override
  public String currentUserKey() {
    return myUserKey;
  }

  @Override
  public boolean isSecurityOverridden() {
    return mySecurityOverridden;
  }

  @Override
  public String toString() {
    // E.g. SUDO_CONTEXT prints as "SavedColumnContext(null, sudo)".
    return "SavedColumnContext(" + myUserKey + (mySecurityOverridden ? ", sudo" : "") + ")";
  }
}
