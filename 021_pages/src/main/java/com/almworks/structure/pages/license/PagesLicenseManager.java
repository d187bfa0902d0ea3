package com.almworks.structure.pages.license;

import com.almworks.jira.structure.api.StructureException;

/**
 * Reports and enforces whether the plugin is currently allowed to run.
 */
public interface PagesLicenseManager {
  boolean isLicensed();
  void checkLicense() throws StructureException;
}
