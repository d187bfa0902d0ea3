/*
 * Builds the license view returned over REST. The factory reads the licensed and adminable flags
 * and the effective license from GanttLicenseManager, then copies the type, serial and both expiry
 * timestamps into an immutable data class. Its getters carry the JSON property names.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.jira.structure.api.extension.license.LicenseData
import com.almworks.jira.structure.api.extension.license.StructureLicenseType
import com.almworks.structure.gantt.license.GanttLicenseManager
import org.codehaus.jackson.annotate.JsonProperty

/**
 * serial is the only nullable property; the other values are always present in the output.
 */
data class RestLicense(@get:JsonProperty("licensed") val licensed: Boolean,
                       @get:JsonProperty("adminable") val adminable: Boolean,
                       @get:JsonProperty("type") val type: StructureLicenseType,
                       @get:JsonProperty("serial") val serial: String?,
                       @get:JsonProperty("expirationTimestamp") val expirationTimestamp: Long,
                       @get:JsonProperty("maintenanceExpirationTimestamp") val maintenanceExpirationTimestamp: Long) {
    companion object Factory {
        fun fromLicenseManager(licenseManager: GanttLicenseManager): RestLicense {
            val licensed = licenseManager.isLicensed
            val adminable = licenseManager.isLicenseAdminable
            val effectiveLicense = licenseManager.effectiveLicense

            return fromModel(licensed, adminable, effectiveLicense)
        }

        /**
         * Works from the flags and LicenseData alone, without the manager. The maintenance value
         * is read from maintenanceExpirationDate but serialized as maintenanceExpirationTimestamp.
         */
        fun fromModel(licensed: Boolean, adminable: Boolean, licenseData: LicenseData): RestLicense {
            return RestLicense(
                licensed = licensed,
                adminable = adminable,
                type = licenseData.licenseType,
                serial = licenseData.serial,
                expirationTimestamp = licenseData.expirationTimestamp,
                maintenanceExpirationTimestamp = licenseData.maintenanceExpirationDate
            )
        }
    }
}
