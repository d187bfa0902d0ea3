/*
 * Implements the helper by delegating every variant to StructureAuth.sudo, choosing the exception
 * type parameter to match the closure: GanttException, Exception, or RuntimeException for plain
 * lambdas.
 */
package com.almworks.structure.gantt.util

import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.structure.gantt.exception.GanttException
import com.atlassian.jira.user.ApplicationUser

class GanttAuthHelperImpl : GanttAuthHelper {
    @Throws(GanttException::class)
    override fun <T> sudoWithGanttException(closure: GanttExceptionClosure<T>): T {
        return StructureAuth.sudo<T, GanttException> {closure.invoke()}
    }

    @Throws(GanttException::class)
    override fun <T> sudoWithException(user: ApplicationUser?, overrideSecurity: Boolean, closure: ExceptionClosure<T>): T {
        return StructureAuth.sudo<T, Exception>(user, overrideSecurity) { closure.invoke() }
    }

    /**
     * RuntimeException as the type parameter means the lambda overloads declare no checked
     * exception.
     */
    override fun <T> sudo(closure: () -> T): T {
        return StructureAuth.sudo<T, RuntimeException> { closure.invoke() }
    }

    /**
     * The user and overrideSecurity flag go to StructureAuth unchanged.
     */
    override fun <T> sudo(user: ApplicationUser?, overrideSecurity: Boolean, closure: () -> T): T {
        return StructureAuth.sudo<T, RuntimeException>(user, overrideSecurity) { closure.invoke() }
    }
}
