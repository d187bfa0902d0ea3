/*
 * Turns a marker-change user action into a sequence update. The action's date is first converted
 * to a local date. The context's marker change factory then applies the change to the main gantt,
 * and its outcome is wrapped as a result.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.user.ChangeMarkerAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.services.Result
import kotlin.reflect.KClass

class ChangeMarkerActionHandler : UserActionHandler<ChangeMarkerAction> {

  override val actionType: KClass<ChangeMarkerAction> = ChangeMarkerAction::class


  override suspend fun handle(userAction: ChangeMarkerAction, context: UserActionContext<*, *>): Result<SequenceUpdate> {
    val (id, name, date, colorId, alwaysVisible) = userAction

    // If the date cannot be converted, handling stops here with a failed result carrying a
    // localized message, and no marker change is attempted.
    val localDate = CalendarUtils.toLocalDate(date) ?: return Result.fail(context.i18n.getText("s.gantt.update.marker.date.invalid"))

    val ganttId = context.gantt.mainGanttId
    return context.markerChangeFactory.changeMarker(ganttId, id, name, localDate, colorId, alwaysVisible).toResult()
  }
}
