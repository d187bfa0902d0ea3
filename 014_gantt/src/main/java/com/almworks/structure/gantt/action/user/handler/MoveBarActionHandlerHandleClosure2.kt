package com.almworks.structure.gantt.action.user.handler

import java.time.LocalDateTime

// Lazy message for a failed start/finish assertion
internal class MoveBarActionHandlerHandleClosure2(private val startDate: LocalDateTime?, private val finishDate: LocalDateTime?) : () -> String {
    /**
     * Built only when the assertion fails; either date may print as null.
     */
    override fun invoke() = "Assertion failure. startDate: $startDate; finishDate: $finishDate"
}
