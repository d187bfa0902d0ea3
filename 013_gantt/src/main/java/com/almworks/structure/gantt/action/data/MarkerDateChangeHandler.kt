/*
 * Applies a MarkerDateChange to a custom marker that already exists. It looks up the marker, fills
 * each null attribute of the change from the stored marker, and sends a one-marker update to
 * CustomMarkerManager. On success it returns a MarkerDateChange holding the marker's earlier name,
 * date, color and visibility. A missing marker or a failed update yields a failure with a
 * localized message.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.Result.Companion.fail
import com.almworks.structure.gantt.services.Result.Companion.success
import com.almworks.structure.gantt.services.Result.ErrorType.CUSTOM_MARKER_NOT_FOUND
import com.almworks.structure.gantt.timeline.CustomMarker
import com.almworks.structure.gantt.timeline.CustomMarkerManager
import com.almworks.structure.gantt.timeline.CustomMarkersUpdate

import kotlin.reflect.KClass

class MarkerDateChangeHandler(private val manager: CustomMarkerManager, val i18nProvider: I18nProvider) : AbstractChangeHandler<MarkerDateChange>() {

  override val changeType: KClass<MarkerDateChange> = MarkerDateChange::class

  override suspend fun handle(
    change: MarkerDateChange, context: AttributeChangeContext<AppliedEffectBatch>
  ): Result<MarkerDateChange> {
    val (ganttId, id, name, date, colorId, alwaysVisible) = change
    return findExistingMarker(ganttId, id)
      .flatMap { markerReference ->
        val actualColorId = colorId ?: markerReference.colorId
        val actualName = name ?: markerReference.name
        val actualAlwaysVisible = alwaysVisible ?: markerReference.alwaysVisible
        val updateReport = manager.update(
          ganttId, CustomMarkersUpdate(
            updated = listOf(
              markerReference.copy(
                name = actualName, date = date, colorId = actualColorId, alwaysVisible = actualAlwaysVisible
              )
            )
          )
        )
        // Success depends only on the manager's report having an empty failedToUpdate list.
        if (updateReport.failedToUpdate.isEmpty()) {
          success(
            MarkerDateChange(
              ganttId, id,
              markerReference.name, markerReference.date, markerReference.colorId, markerReference.alwaysVisible
            )
          )
        } else {
          fail(i18nProvider.forCurrentUser().getText("s.gantt.update.marker.failed"))
        }
      }
  }

  private fun findExistingMarker(
    ganttId: Long, markerId: Long
  ): Result<CustomMarker> {
    val marker = manager.get(ganttId, markerId)
    // A missing marker fails with the CUSTOM_MARKER_NOT_FOUND error type, while the failed-update
    // case passes only a message.
    return if (marker != null) success(marker)
    else fail(CUSTOM_MARKER_NOT_FOUND, i18nProvider.forCurrentUser().getText("s.gantt.update.marker.not-found"))
  }
}
