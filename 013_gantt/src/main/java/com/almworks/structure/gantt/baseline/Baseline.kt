/*
 * Holds a baseline's identifying metadata. The data property is delegated, so each read of data
 * calls the delegate's getValue.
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
