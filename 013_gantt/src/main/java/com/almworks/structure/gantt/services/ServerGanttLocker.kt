/*
 * Extends SyncToolsFactory to wrap itself in a ServerGanttLockerFactory.
 */
package com.almworks.structure.gantt.services

import com.almworks.structure.commons.platform.SyncToolsFactory

fun SyncToolsFactory.ganttLocker(): ServerGanttLockerFactory = ServerGanttLockerFactory(this)
