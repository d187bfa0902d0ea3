/*
 * Lists the license kinds, each carrying a lowercase string key matching its name, read through
 * getKey.
 */
package com.almworks.jira.structure.services.license;

public enum StructureLicenseType {
  DISABLED("disabled"),
  COMMERCIAL("commercial"),
  BETA("beta"),
  DEVELOPER("developer"),
  FREE("free"),
  EVALUATION("evaluation"),
  DEVENV("devenv");

  private final String myKey;

  StructureLicenseType(String key) {
    myKey = key;
  }

  public String getKey() {
    return myKey;
  }
}
