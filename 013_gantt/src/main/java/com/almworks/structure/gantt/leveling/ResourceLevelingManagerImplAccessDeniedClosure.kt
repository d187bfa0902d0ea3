package com.almworks.structure.gantt.leveling

/**
 * The log line of a refused leveling request.
 */
internal object ResourceLevelingManagerImplAccessDeniedClosure : () -> String {
    /**
     * Fixed text: the refused user and the gantt are not logged.
     */
    override fun invoke(): String = "Resource leveling: access denied."
}
