/*
 * REST form of a custom marker; only the id may be null.
 */
package com.almworks.structure.gantt.rest.data.marker

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestCustomMarker {
  /**
   * Optional
   */
  val id: Long?

  val name: String

  val date: Int

  val colorId: Int
}
