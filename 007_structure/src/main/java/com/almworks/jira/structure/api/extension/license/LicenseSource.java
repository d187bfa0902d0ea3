package com.almworks.jira.structure.api.extension.license;

/**
 * Where the effective license comes from: installed directly, the marketplace license of the app,
 * or a marketplace license of a bundle that includes the app.
 */
public enum LicenseSource {
  VENDOR,
  MARKETPLACE,
  /**
   * Never produced by the default getLicenseSource in LicenseData.
   */
  BUNDLE
}
