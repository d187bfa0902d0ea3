/*
 * Declares four ways to run a closure under sudo, either with defaults or with an explicit user
 * and overrideSecurity flag, differing in which exceptions the closure may throw.
 */
package com.almworks.structure.gantt.util

import com.almworks.structure.gantt.exception.GanttException
import com.atlassian.jira.user.ApplicationUser

interface GanttAuthHelper {
    @Throws(GanttException::class)
    fun <T> sudoWithGanttException(closure: GanttExceptionClosure<T>): T
    @Throws(GanttException::class)
    fun <T> sudoWithException(user: ApplicationUser?, overrideSecurity: Boolean, closure: ExceptionClosure<T>): T
    fun <T> sudo(closure: () -> T): T
    fun <T> sudo(user: ApplicationUser?, overrideSecurity: Boolean, closure: () -> T): T
}
