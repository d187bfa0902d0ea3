/*
 * Contract for applying one kind of change; handle returns a Result carrying the Reverse change.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.services.Result
import kotlin.reflect.KClass

interface AttributeChangeHandler<Direct : AttributeChange, Reverse : AttributeChange, T> {
  /**
   * Class of the Direct change this handler accepts.
   */
  val changeType: KClass<Direct>

  suspend fun handle(change: Direct, context: AttributeChangeContext<T>): Result<Reverse>
}
