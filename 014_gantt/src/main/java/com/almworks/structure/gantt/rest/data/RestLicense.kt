/*
 * Immutable license snapshot whose getters are serialized by Jackson under the names given in
 * @JsonProperty. The companion builds it either from a GanttLicenseManager or from two flags and a
 * LicenseData. Only serial may be null.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.jira.structure.api.extension.license.LicenseData
import com.almworks.jira.structure.api.extension.license.StructureLicenseType
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.atlassian.annotations.PublicApi
import org.codehaus.jackson.annotate.JsonProperty

@PublicApi
data class RestLicense(@get:JsonProperty("licensed") val licensed : Boolean,
                       @get:JsonProperty("adminable") val adminable : Boolean,
                       @get:JsonProperty("type") val type: StructureLicenseType,
                       @get:JsonProperty("serial") val serial : String?,
                       @get:JsonProperty("expirationTimestamp") val expirationTimestamp : Long,
                       @get:JsonProperty("maintenanceExpirationTimestamp") val maintenanceExpirationTimestamp : Long) {
    companion object Factory {
        /**
         * Reads isLicensed, isLicenseAdminable and effectiveLicense from the manager and hands
         * them to fromModel, so both factories map the fields the same way.
         */
        fun fromLicenseManager(licenseManager: GanttLicenseManager) : RestLicense {
            return fromModel(licenseManager.isLicensed, licenseManager.isLicenseAdminable, licenseManager.effectiveLicense)
        }

        fun fromModel(licensed : Boolean, adminable : Boolean, licenseData : LicenseData) : RestLicense {
            val licenseType : StructureLicenseType = licenseData.licenseType
            // The maintenanceExpirationTimestamp property takes
            // licenseData.maintenanceExpirationDate. Arguments are positional, so their order must
            // match the constructor's.
            return RestLicense(licensed, adminable, licenseType, licenseData.serial, licenseData.expirationTimestamp, licenseData.maintenanceExpirationDate)
        }
    }
}
