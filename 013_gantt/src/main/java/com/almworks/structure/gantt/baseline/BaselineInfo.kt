/*
 * Baseline metadata without its data; it doubles as the subject of baseline permission checks.
 */
package com.almworks.structure.gantt.baseline

data class BaselineInfo(
    override val id: Long,
    override val ganttId: Long,
    val createdAt: Long,
    val name: String,
    override val creator: String
) : BaselinePermissionSubject
