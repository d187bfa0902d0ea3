package com.almworks.jira.structure.api.pull;

import org.jetbrains.annotations.NotNull;

/**
 * Version of a data source: a signature that tells one run (or instance) of the source from another,
 * and a version number that grows with each change.
 */
public final class DataVersion {
  public static final DataVersion ZERO = new DataVersion(0, 0);

  private final int mySignature;
  private final int myVersion;

  public DataVersion(int signature, int version) {
    mySignature = signature;
    myVersion = version;
  }

  public int getSignature() {
    return mySignature;
  }

  public int getVersion() {
    return myVersion;
  }

  /** The version of the same signature, the given number of changes later. */
  @NotNull
  public DataVersion increment(int changes) {
    return new DataVersion(mySignature, myVersion + changes);
  }

  /** True if this version is later than the other one of the same signature, or has another signature. */
  public boolean isAfter(@NotNull DataVersion other) {
    return mySignature != other.mySignature || myVersion > other.myVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DataVersion)) return false;
    DataVersion that = (DataVersion) o;
    return mySignature == that.mySignature && myVersion == that.myVersion;
  }

  @Override
  public int hashCode() {
    return 31 * mySignature + myVersion;
  }

  @Override
  public String toString() {
    return mySignature + ":" + myVersion;
  }
}
