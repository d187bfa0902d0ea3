/*
 * Always returns a null Greenhopper sprint, whatever state the wrapper is in.
 */
package com.almworks.structure.commons.agile

import com.atlassian.greenhopper.service.sprint.Sprint as GhSprint

internal object SprintServicesWrapperGetGhSprintClosure2 : () -> GhSprint? {
  override fun invoke(): GhSprint? = null
}
