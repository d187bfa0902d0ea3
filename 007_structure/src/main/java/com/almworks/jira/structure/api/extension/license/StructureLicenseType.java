package com.almworks.jira.structure.api.extension.license;

/**
 * Kinds of license, each with a lowercase string key.
 */
public enum StructureLicenseType {
  /**
   * The type reported by LicenseData.Disabled, the state with no usable license.
   */
  DISABLED("disabled"),
  COMMERCIAL("commercial"),
  DEVELOPER("developer"),
  FREE("free"),
  EVALUATION("evaluation"),
  DEVENV("devenv");

  private final String myKey;

  private StructureLicenseType(String key) {
    myKey = key;
  }

  /**
   * Lowercase key for the type, e.g. "free" for FREE.
   */
  public String getKey() {
    return myKey;
  }
}
