/*
 * Implements the license interface by forwarding each call to a wrapped LicenseData, so callers
 * get exactly what the wrapped object reports. The wrapper holds no state beyond that reference
 * and adds no checks or conversions.
 */
package com.almworks.structure.gantt.web

import com.almworks.jira.structure.api.extension.license.LicenseData
import com.almworks.jira.structure.api.extension.license.StructureLicenseError
import com.almworks.jira.structure.api.extension.license.StructureLicenseType

/**
 * The wrapped instance is fixed at construction, so every read reflects its answer at call time
 * rather than a snapshot.
 */
class LicenseDataDto(private val licenseData: LicenseData) : LicenseData {
    /**
     * Any exception from the wrapped checks passes straight through to the caller.
     */
    override fun extraChecks() {
        licenseData.extraChecks()
    }

    override fun getExpirationTimestamp(): Long {
        return licenseData.expirationTimestamp
    }

    override fun getLicenseError(): StructureLicenseError {
        return licenseData.licenseError
    }

    /**
     * A null type is returned as null, not replaced with a default.
     */
    override fun getLicenseType(): StructureLicenseType? {
        return licenseData.licenseType
    }

    /**
     * Null or the collection passes through unchanged; this wrapper makes no copy of its own.
     */
    override fun getLicensedServers(): MutableCollection<String>? {
        return licenseData.licensedServers
    }

    override fun getLicensee(): String? {
        return licenseData.licensee
    }

    override fun getMaintenanceExpirationDate(): Long {
        return licenseData.maintenanceExpirationDate
    }

    override fun getMaximumNumberOfUsers(): Int {
        return licenseData.maximumNumberOfUsers
    }

    override fun getSerial(): String? {
        return licenseData.serial
    }

    override fun getSerialNumber(): Long {
        return licenseData.serialNumber
    }

    override fun hasExpiration(): Boolean {
        return licenseData.hasExpiration()
    }

    override fun hasMaintenanceExpiration(): Boolean {
        return licenseData.hasMaintenanceExpiration()
    }

    override fun isMarketplaceLicense(): Boolean {
        return licenseData.isMarketplaceLicense
    }

    override fun isServerLocked(): Boolean {
        return licenseData.isServerLocked
    }

    override fun isUnlimitedNumberOfUsers(): Boolean {
        return licenseData.isUnlimitedNumberOfUsers
    }

    override fun isValid(): Boolean {
        return licenseData.isValid
    }
}
