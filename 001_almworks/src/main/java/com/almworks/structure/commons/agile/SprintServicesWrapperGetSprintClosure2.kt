/*
 * Always returns null instead of a converted Sprint and takes no input.
 */
package com.almworks.structure.commons.agile

internal object SprintServicesWrapperGetSprintClosure2 : () -> Sprint? {
  override fun invoke(): Sprint? = null
}
