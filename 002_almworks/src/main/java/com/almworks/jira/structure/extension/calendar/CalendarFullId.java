/*
 * Identifies a calendar by a provider module key plus a numeric id, and converts it to and from
 * the text form key/id.
 */
package com.almworks.jira.structure.extension.calendar;

import org.jetbrains.annotations.NotNull;

public class CalendarFullId {
  @NotNull
  private final String myProviderModuleKey;
  private final long myId;

  public CalendarFullId(@NotNull String providerModuleKey, long id) {
    // Rejecting slashes keeps the toString output readable by parse, which splits on the single
    // slash.
    if (providerModuleKey.contains("/")) {
      throw new IllegalArgumentException("module key should not contain slashes!");
    }
    myProviderModuleKey = providerModuleKey;
    myId = id;
  }

  @NotNull
  public static CalendarFullId parse(@NotNull String fullKey) throws IllegalArgumentException {
    // For example, "mod/42" splits into "mod" and 42. "mod/" drops its trailing empty part, so it
    // fails the length check.
    String[] parts = fullKey.split("/");
    if (parts.length != 2) {
      throw new IllegalArgumentException("Unsupported calendar key format " + fullKey);
    }

    // A non-numeric id makes parseLong throw NumberFormatException, which is itself an
    // IllegalArgumentException.
    long id = Long.parseLong(parts[1]);
    return new CalendarFullId(parts[0], id);
  }

  @NotNull
  public String getProviderModuleKey() {
    return myProviderModuleKey;
  }

  public long getId() {
    return myId;
  }

  @Override
  public String toString() {
    return myProviderModuleKey + "/" + myId;
  }
}
