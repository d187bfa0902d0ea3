package com.almworks.jira.structure.permissionscheme;

import org.jetbrains.annotations.NotNull;

/**
 * A permission scheme that lends no structure's permissions: {@link #none()} gives no one access to what it guards
 * (its spec is not a structure-based one, so {@link PermissionSchemeManager} grants nothing for it).
 */
public class BasicPermissionScheme {
  /**
   * One shared instance. Its spec "none" lacks the "structure:" prefix, so decoding it gives null.
   */
  private static final BasicPermissionScheme NONE = new BasicPermissionScheme("none");

  private final String mySpec;

  private BasicPermissionScheme(String spec) {
    mySpec = spec;
  }

  @NotNull
  public static BasicPermissionScheme none() {
    return NONE;
  }

  @NotNull
  public String writeSpec() {
    return mySpec;
  }
}
