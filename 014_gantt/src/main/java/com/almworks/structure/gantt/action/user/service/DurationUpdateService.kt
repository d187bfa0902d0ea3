package com.almworks.structure.gantt.action.user.service

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.estimate.EstimationSettings
import com.almworks.structure.gantt.services.Result
import java.time.Duration

/**
 * Manages user actions where the user updates the duration estimate of an item
 */
interface DurationUpdateService {

  /**
   * A null duration is allowed. The resulting changes come back as a SequenceUpdate wrapped in
   * Result.
   */
  suspend fun updateDuration(rowId: Long, duration: Duration?, settings: EstimationSettings,
      context: UserActionContext<*, *>): Result<SequenceUpdate>
}
