package com.almworks.jira.structure.api.attribute.subscription;

import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.pull.DataVersion;

import org.jetbrains.annotations.NotNull;

/**
 * Values of a subscription that changed since a version: all of them (full) or only the changed ones.
 */
public final class AttributeSubscriptionUpdate {
  @NotNull
  private final DataVersion myVersion;
  private final boolean myFull;
  @NotNull
  private final RowValues myValues;

  /**
   * When full is true, values hold everything rather than only changes since the caller's version.
   */
  public AttributeSubscriptionUpdate(@NotNull DataVersion version, boolean full, @NotNull RowValues values) {
    myVersion = version;
    myFull = full;
    myValues = values;
  }

  @NotNull
  public DataVersion getVersion() {
    return myVersion;
  }

  public boolean isFull() {
    return myFull;
  }

  @NotNull
  public RowValues getValues() {
    return myValues;
  }

  @Override
  public String toString() {
    // The values are left out of the string.
    return "update to " + myVersion + (myFull ? " (full)" : "");
  }
}
