package com.almworks.jira.structure.api2g;

import com.atlassian.annotations.PublicApi;

import javax.annotation.concurrent.Immutable;

/**
 * Version of a versioned data source: a signature that changes when the source is recreated (and so
 * versions of two incarnations cannot be compared), and a version number that grows within one
 * signature.
 */
@PublicApi
@Immutable
public final class DataVersion {
  /**
   * Signature 0, version 0.
   */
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

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The class is final, so this getClass test accepts exactly what instanceof would.
    if (o == null || getClass() != o.getClass()) return false;
    DataVersion that = (DataVersion) o;
    return mySignature == that.mySignature && myVersion == that.myVersion;
  }

  @Override
  public int hashCode() {
    // Different pairs can collide: (0, 31) and (1, 0) both hash to 31.
    return 31 * mySignature + myVersion;
  }

  @Override
  public String toString() {
    return mySignature + ":" + myVersion;
  }
}
