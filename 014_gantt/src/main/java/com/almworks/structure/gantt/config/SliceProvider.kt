/*
 * Supplies the SliceParams for a given row id through getParams.
 */
package com.almworks.structure.gantt.config

import com.atlassian.annotations.PublicApi

@PublicApi
interface SliceProvider {

  fun getParams(rowId: Long): SliceParams
}
