/*
 * Defines the contract that every backup manager follows. Each manager owns one root XML element
 * and is ranked by priority. It writes that element in backup and reads it back in restore, and it
 * may do extra work in afterRestore.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.BackupErrorReporter
import com.almworks.structure.gantt.backup.BackupException
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.xml.BackupXmlReader
import com.almworks.structure.gantt.backup.xml.BackupXmlWriter

/**
 * Responsible for backup and restore single XML tag
 */
interface BackupManager {

	val rootElementName: String
	val priority: Int

	fun backup(writer: BackupXmlWriter, ctx: BackupContext)

	@Throws(BackupException::class)
	fun restore(reader: BackupXmlReader, reporter: BackupErrorReporter, ctx: RestoreContext)

	/**
	 * The default does nothing, so only managers that need work after restoring override it.
	 */
	@Throws(BackupException::class)
	fun afterRestore() {}

}
