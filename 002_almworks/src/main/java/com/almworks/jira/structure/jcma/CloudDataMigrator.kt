/*
 * Uploads a zipped Structure backup with a JSON metadata entry through the migration gateway when
 * an app migration starts. onStartAppMigration looks up a READY configuration by the migration's
 * name. It resolves that configuration's structure ids to the structures that exist, plus the
 * views tied to them and to the default view settings. It then runs a backup limited to those ids.
 * The configuration moves to RUNNING before the upload and to DONE or FAILED afterwards, with
 * runAt stamped. Without a ready configuration, null id sets go to the backup.
 */
package com.almworks.jira.structure.jcma

import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.backup.StructureBackupManager
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.util.StructureCallable
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.jira.structure.api.view.StructureViewManager
import com.almworks.jira.structure.api.view.ViewSettings
import com.almworks.jira.structure.backup.BackupOperationImpl
import com.atlassian.migration.app.AccessScope
import com.atlassian.migration.app.AccessScope.*
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway
import com.atlassian.migration.app.gateway.MigrationDetailsV1
import com.atlassian.migration.app.listener.DiscoverableListener
import org.slf4j.LoggerFactory
import java.util.EnumSet
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class CloudDataMigrator(
    private val configManager: MigrationConfigurationManager,
    private val backupManager: StructureBackupManager,
    private val viewManager: StructureViewManager
) : DiscoverableListener {
    override fun getCloudAppKey() = "com.almworks.jira.structure"

    override fun getServerAppKey() = "com.almworks.jira.structure"

    override fun getDataAccessScopes(): Set<AccessScope> =
        EnumSet.of(APP_DATA_PII, APP_DATA_UGC, APP_DATA_OTHER,
            PRODUCT_DATA_PII, PRODUCT_DATA_UGC, PRODUCT_DATA_OTHER,
            MIGRATION_TRACING_IDENTITY, MIGRATION_TRACING_PRODUCT)

    override fun onStartAppMigration(
        gateway: AppCloudMigrationGateway,
        transferId: String,
        details: MigrationDetailsV1
    ) {
        // Every message goes out at warn level, with the transfer id, migration name and cloud URL
        // appended.
        fun log(message: String, error: Throwable? = null) {
            if (error != null)
                logger.warn("$this: $message, transferId = $transferId, name = ${details.name}, cloudUrl = ${details.cloudUrl}", error)
            else
                logger.warn("$this: $message, transferId = $transferId, name = ${details.name}, cloudUrl = ${details.cloudUrl}")
        }

        log("migration started")

        // A null configuration is silently skipped. Update errors are only logged, so they never
        // abort the migration or replace its own error.
        fun MigrationConfiguration?.setStatus(status: MigrationStatus, runAt: Long?) {
            try {
                if (this != null) configManager.updateConfiguration(id!!, copy(status = status, runAt = runAt))
            } catch (e: Exception) {
                log("error updating configuration", e)
            }
        }

        val config = configManager.getConfiguration(details.name, MigrationStatus.READY)
        if (config == null) {
            log("no ready migration configuration, migrating all structures")
        }

        fun MigrationConfiguration?.getStructureAndViewIds(): Pair<LongSet?, LongSet?> {
            // A null configuration or an empty id list gives (null, null). The emptiness check
            // below then lets the run go on, and both backup setters receive null.
            if (this == null || structureIds.isEmpty()) return null to null
            val structures = LongOpenHashSet()
            val views = LongOpenHashSet()
            fun addViewIds(settings: ViewSettings) {
                settings.associatedViews.map { it.viewId }.forEach { views.add(it) }
            }
            // Views tied to the default view settings are added even when no listed structure uses
            // them.
            addViewIds(viewManager.defaultViewSettings)
            StructureAuth.sudo(StructureCallable {
                for (item in structureIds) {
                    val sid = item.value()
                    try {
                        val settings = viewManager.getViewSettings(sid)
                        addViewIds(settings)
                        structures.add(sid)
                    } catch (e: StructureException) {
                        log("structure #$sid does not exist")
                    }
                }
            })
            return structures to views
        }

        val (structures, views) = config.getStructureAndViewIds()
        // Returns only when a configuration listed ids and none of them exist. The status is not
        // set, so the configuration stays READY.
        if (structures?.isEmpty() == true) {
            log("no structures to migrate, skipping")
            return
        }

        try {
            // Lists every stored configuration, not only the selected one. selectedConfig is null
            // when no ready configuration was found.
            val metadata = StructureUtil.toJson(
                mapOf(
                    "configs" to configManager.getAllConfigurations().map {
                        ConfigData(it.name, it.status.name, it.structureIds.toNativeArray())
                    },
                    "selectedConfig" to config?.name
                )
            )

            config.setStatus(MigrationStatus.RUNNING, null)
            val os = gateway.createAppData(transferId, "structure_backup")
            ZipOutputStream(os).use { zos ->
                val dos = backupManager.backup()
                    .setBackupStructureIds(structures)
                    .setBackupViewIds(views)
                    .setBackupExtensions(config?.extensionKeys)
                    .setBackupHistory(false)
                    .setBackupGenericItemHistory(false)
                    .setBackupAppConfiguration(false)
                    .setBackupPerspectives(false)
                    .setBackupFavorites(false) as BackupOperationImpl
                // backupToZip is reached through the cast above. If backup() returns another type,
                // the ClassCastException is caught below and the run ends as FAILED.
                dos.backupToZip(zos)
                // meta.json is written after the backup entries, in the same archive.
                zos.putNextEntry(ZipEntry("meta.json"))
                zos.write(metadata.toByteArray())
                zos.finish()
            }
            log("migration finished")
            // DONE is set only after `use` has closed the zip stream.
            config.setStatus(MigrationStatus.DONE, System.currentTimeMillis())
        } catch (e: Exception) {
            // Any exception, from building the metadata to closing the stream, marks the
            // configuration FAILED with the failure time.
            log("migration failed", e)
            config.setStatus(MigrationStatus.FAILED, System.currentTimeMillis())
        }
    }

    override fun toString(): String {
        // Simple class name plus identity hash, which prefixes each log line.
        return "${this::class.java.simpleName}@${Integer.toHexString(System.identityHashCode(this))}"
    }

    /**
     * Shape of each entry in the configs list of meta.json.
     */
    private data class ConfigData(val name: String, val status: String, val structures: LongArray)

    companion object {
        private val logger = LoggerFactory.getLogger(CloudDataMigrator::class.java)
    }
}
