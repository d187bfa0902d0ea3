package com.almworks.jira.structure.extension.item;

import org.jetbrains.annotations.NotNull;

/**
 * A version name as an item (type {@code type-version-name}, the name as its string id): the versions of that name in
 * all projects, grouped together.
 */
public class VersionName {
  @NotNull
  private final String myName;

  public VersionName(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  /**
   * Equality and hash go by the name alone, so the same name from different projects is one item.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof VersionName && myName.equals(((VersionName) o).myName);
  }

  @Override
  public int hashCode() {
    return myName.hashCode();
  }

  @Override
  public String toString() {
    return myName;
  }
}
