/*
 * Lambda object returning the fixed debug text for an unconfigured manual field.
 */
package com.almworks.structure.gantt.action.user.handler

private object AbstractSandboxAwareDateActionHandlerHandleTimestampDescFieldClosure1x2x1 : () -> String {
    override fun invoke(): String {
        return "Manual Field is not configured"
    }
}
