/*
 * Returns true for any SprintService it is given and ignores the service itself.
 */
package com.almworks.structure.commons.agile

import com.atlassian.greenhopper.service.sprint.SprintService

internal object SprintServicesWrapperIsAvailableClosure3 : (SprintService) -> Boolean {
  override fun invoke(service: SprintService): Boolean = true
}
