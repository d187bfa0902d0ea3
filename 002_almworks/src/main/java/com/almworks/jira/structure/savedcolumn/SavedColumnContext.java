package com.almworks.jira.structure.savedcolumn;

import org.jetbrains.annotations.Nullable;

/**
 * On whose behalf saved columns are read and changed.
 */
public interface SavedColumnContext {
  /** The key of the user, null for an anonymous one. */
  @Nullable
  String currentUserKey();

  /**
   * Decided by the user key alone, whether security is overridden or not, so SUDO_CONTEXT is
   * anonymous too.
   */
  default boolean isAnonymous() {
    return currentUserKey() == null;
  }

  /** Whether permission checks are off (system operations such as backup and restore). */
  boolean isSecurityOverridden();
}
