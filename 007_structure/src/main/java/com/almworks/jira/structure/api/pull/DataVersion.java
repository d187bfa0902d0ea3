package com.almworks.jira.structure.api.pull;

import org.jetbrains.annotations.NotNull;

/**
 * Version of some data, made of a signature (which identifies the sequence of versions, changing
 * when the data is reset or recreated) and a version number within that sequence. Two versions
 * can be compared only if their signatures are equal.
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

  public boolean isComparable(@NotNull DataVersion other) {
    return mySignature == other.mySignature;
  }

  /**
   * @return true if this version is comparable with {@code other} and is earlier than it
   */
  public boolean isBefore(@NotNull DataVersion other) {
    // False whenever the signatures differ.
    return isComparable(other) && myVersion < other.myVersion;
  }

  /** True if this version is later than the other one of the same signature, or has another signature. */
  public boolean isAfter(@NotNull DataVersion other) {
    // With different signatures, isAfter is true in both directions and isBefore is false: 2:1 and
    // 1:9 are each after the other.
    return mySignature != other.mySignature || myVersion > other.myVersion;
  }

  @NotNull
  public DataVersion increment() {
    return increment(1);
  }

  @NotNull
  public DataVersion increment(int delta) {
    // Keeps the signature. The int sum wraps, so incrementing a version of Integer.MAX_VALUE gives
    // a negative version that isBefore the old one.
    return new DataVersion(mySignature, myVersion + delta);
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
