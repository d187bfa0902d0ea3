/*
 * Supplies a fixed not-found message lazily, as a string-producing function.
 */
package com.almworks.structure.gantt.action.user.handler

internal object MoveBarActionHandlerHandleOldDatesClosure2x1 : () -> String {
    override fun invoke() = "Gantt bar is not found"
}
