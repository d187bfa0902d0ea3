package com.almworks.jira.structure.api.extension.license;

/**
 * Which host deployment a license is for; LEGACY is a server license used on a data center.
 */
public enum StructureLicenseHosting {
  /**
   * The default hosting in LicenseData, and the only one not data center compatible.
   */
  SERVER,
  DATA_CENTER,
  LEGACY
}
