/*
 * Exception for locking failures that wraps the underlying cause as a GanttException.
 */
package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.exception.GanttException
import com.atlassian.annotations.PublicApi

@PublicApi
class GanttLockingException(cause: Exception) : GanttException(cause)
