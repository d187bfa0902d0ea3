/*
 * Stores migration configurations under integer ids. Lookup by name can be filtered by status,
 * which the migrator uses to find a READY one.
 */
package com.almworks.jira.structure.jcma

interface MigrationConfigurationManager {
    fun createConfiguration(configuration: MigrationConfiguration): Int
    fun updateConfiguration(id: Int, configuration: MigrationConfiguration)
    fun deleteConfiguration(id: Int)
    fun getConfiguration(id: Int): MigrationConfiguration?
    fun getConfiguration(name: String, status: MigrationStatus? = null): MigrationConfiguration?
    fun getAllConfigurations(): List<MigrationConfiguration>
}
