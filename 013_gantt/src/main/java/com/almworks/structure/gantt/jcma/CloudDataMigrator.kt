/*
 * Registers with the app cloud migration framework as a discoverable listener, declaring this
 * app's key and the data scopes it asks for. When an app migration starts, it only writes a
 * warn-level log line with the transfer id, the migration name and the cloud URL. The gateway is
 * never used, so no data is sent.
 */
package com.almworks.structure.gantt.jcma

import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.warn
import com.atlassian.migration.app.AccessScope
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway
import com.atlassian.migration.app.gateway.MigrationDetailsV1
import com.atlassian.migration.app.listener.DiscoverableListener
import java.util.EnumSet

class CloudDataMigrator : DiscoverableListener {
  companion object {
    private val logger = createLogger()
  }

  /**
   * The framework calls this at the start of an app migration, and it passes no error to
   * logProgress.
   */
  override fun onStartAppMigration(
    migrationGateway: AppCloudMigrationGateway,
    transferId: String,
    details: MigrationDetailsV1
  ) {
    logProgress("migration completed", transferId, details)
  }

  /**
   * Builds a single message prefixed with this instance's toString, then logs it at warn level
   * with the exception attached when one is given. Without an exception, only the message is
   * logged.
   */
  private fun logProgress(message: String, transferId: String, details: MigrationDetailsV1, error: Exception? = null) {
    val warnMessage = "$this: $message, transferId = $transferId, name = ${details.name}, cloudUrl = ${details.cloudUrl}"
    if (error != null) {
      logger.warn(error) { warnMessage }
    } else {
      logger.warn { warnMessage }
    }
  }

  /**
   * The cloud and server app keys are the same string.
   */
  override fun getCloudAppKey() = "com.almworks.structure.gantt"
  override fun getServerAppKey() = "com.almworks.structure.gantt"

  override fun getDataAccessScopes(): Set<AccessScope> = EnumSet.of(
    AccessScope.APP_DATA_PII,
    AccessScope.APP_DATA_UGC,
    AccessScope.APP_DATA_OTHER,
    AccessScope.PRODUCT_DATA_PII,
    AccessScope.PRODUCT_DATA_UGC,
    AccessScope.PRODUCT_DATA_OTHER,
    AccessScope.MIGRATION_TRACING_IDENTITY,
    AccessScope.MIGRATION_TRACING_PRODUCT
  )


  /**
   * The simple class name plus the identity hash in hex, for example CloudDataMigrator@1b6d3586,
   * so log lines from different instances can be told apart.
   */
  override fun toString() = javaClass.simpleName + "@" + Integer.toHexString(System.identityHashCode(this))
}
