/*
 * Points restored gantts at the configs created during restore by rewriting their config column in
 * SQL. fixConfigIds takes each new config's XML ID and database ID from the restore context, looks
 * up the gantts restored for that XML ID, and runs one UPDATE per chunk of gantt IDs. All updates
 * share one connection. Prepared statements are cached by chunk size and closed together with that
 * connection.
 */
package com.almworks.structure.gantt.backup

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.StructureDatabaseProvider
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.info
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.storage.entity.GanttAO
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException

class SqlGanttConfigRestoreHelper(private val aoHelper: AOHelper,
                                  private val dbProvider: StructureDatabaseProvider) : GanttConfigRestoreHelper {

    companion object {
        /**
         * Each statement binds the config ID plus at most this many gantt IDs, so it has at most
         * 999 parameters.
         */
        private const val CHUNK_SIZE = 998
        private val logger = createLogger()

        /**
         * Returns a template whose three %s slots are later filled by aoHelper.sql with the table,
         * config column and ID column. For example, a count of 3 gives "UPDATE %s SET %s = ? WHERE
         * %s in (?,?,?)".
         */
        private fun generateQueryText(ganttIdsCount: Int): String {
            require(ganttIdsCount > 0)

            if (ganttIdsCount == 1) {
                return "UPDATE %s SET %s = ? WHERE %s = ?"
            }

            val builder = StringBuilder("UPDATE %s SET %s = ? WHERE %s in (")
            // Reserves about two characters per ID placeholder.
            builder.ensureCapacity(builder.length + ganttIdsCount * 2)
            repeat(ganttIdsCount - 1) {
                builder.append("?,")
            }
            builder.append("?)")
            return builder.toString()
        }
    }

    override fun fixConfigIds(context: RestoreContext.Partial) {
        val newConfigs = context.findNewConfigs()
        if (newConfigs.isEmpty()) {
            logger.debug { "No new configs created, nothing to replace" }
            return
        }

        // The connection and its statement cache span all configs, so a statement for a given
        // chunk size is prepared once and reused.
        withConnection { connection ->
            for ((xmlConfigId, aoConfigId) in newConfigs) {
                val ganttIds = context.restoredGanttsForXmlConfig(xmlConfigId)

                // A new config with no restored gantts is only logged and skipped.
                if (ganttIds.isEmpty()) {
                    logger.warn { "No Gantt charts restored for config #$xmlConfigId (mapped to $aoConfigId))" }
                    continue
                }

                setConfig(aoConfigId, ganttIds, connection)
            }
        }
    }

    private fun setConfig(newConfigId: Long, ganttIds: List<Long>, connection: SqlReplaceConnection) {
        // For example, 2000 IDs give chunks of 998, 998 and 4, where the last chunk needs its own
        // statement.
        for (chunk in ganttIds.asSequence().chunked(CHUNK_SIZE)) {
            val statement = connection.getStatement(chunk.size)

            with(dbProvider) {
                // JDBC parameters are 1-based: the first is the new config ID, and the gantt IDs
                // follow from index 2.
                setParameter(statement, 1, newConfigId)
                chunk.forEachIndexed { index, ganttId ->
                    setParameter(statement, index + 2, ganttId)
                }
            }

            // When a cached statement is reused, the parameters bound above replace the previous
            // chunk's values.
            val rowsCount = statement.executeUpdate()
            logger.info { "$rowsCount gantts updated to use config $newConfigId" }
        }
    }

    private fun createQuery(ganttIdsCount: Int): String = aoHelper.sql(
        generateQueryText(ganttIdsCount),
        GanttAO::class.java,
        "C_CONFIG_ID",
        "C_ID"
    ).get()

    private fun withConnection(action: (SqlReplaceConnection) -> Unit) {
        with(aoHelper.connection) {
            use {
                SqlReplaceConnection(it).use(action)
            }
        }
    }

    /**
     * Owns the connection and every statement it prepares, and closes them all on close.
     */
    private inner class SqlReplaceConnection(val connection: Connection) : AutoCloseable {
        // Prepared statements keyed by the number of gantt IDs in the query
        private val statementsCache = HashMap<Int, PreparedStatement>()

        fun getStatement(ganttIdsCount: Int): PreparedStatement = statementsCache.computeIfAbsent(ganttIdsCount) { count ->
            dbProvider.preparedStatement(connection, createQuery(count))
        }

        @Throws(SQLException::class)
        override fun close() {
            // The statements are closed before the connection they were prepared on.
            statementsCache.forEach { (_, statement) ->
                statement.close()
            }

            connection.close()
        }
    }
}
