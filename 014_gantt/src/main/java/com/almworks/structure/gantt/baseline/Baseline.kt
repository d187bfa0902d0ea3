/*
 * Holds a gantt baseline's identity and metadata. Its data is read through the given delegate.
 */
package com.almworks.structure.gantt.baseline

class Baseline(
    override val id: Long,
    override val ganttId: Long,
    val createdAt: Long,
    val name: String,
    override val creator: String,
    dataDelegate: BaselineDataDelegate
) : BaselinePermissionSubject {

    val data: BaselineData by dataDelegate
}
