/*
 * Defers a locked restore: when invoked, it passes the captured reader, errors reporter and
 * restore context to the provider's lockedRestore.
 */
package com.almworks.structure.gantt.backup

import com.almworks.jira.structure.api.backup.BackupReader
import com.almworks.jira.structure.api.backup.ErrorsReporter

internal class GanttBackupProviderRestoreClosure1x1(
    private val provider: GanttBackupProvider,
    private val reader: BackupReader,
    private val reporter: ErrorsReporter,
    private val ctx: RestoreContext
) : () -> Unit {
    override fun invoke(): Unit = provider.lockedRestore(reader, reporter, ctx)
}
