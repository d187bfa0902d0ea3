package com.almworks.structure.gantt.license

import com.almworks.jira.structure.api.extension.license.LicenseData

/**
 * A stripped-down API of the LicenseManager that only exposes the methods required for Gantt
 */
interface GanttLicenseManager {

  /**
   * Read-only view of the license state needed for Gantt.
   */
  val isLicenseExpiring: Boolean
  val isLicenseAdminable: Boolean
  val isLicensed: Boolean
  val effectiveLicense: LicenseData
}
