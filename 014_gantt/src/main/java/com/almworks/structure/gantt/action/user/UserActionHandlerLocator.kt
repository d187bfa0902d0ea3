/*
 * Finds a handler typed for the given action; the result may be null.
 */
package com.almworks.structure.gantt.action.user

interface UserActionHandlerLocator {
    fun <T : UserAction> getUserActionHandler(userAction: T): UserActionHandler<T>?
}
