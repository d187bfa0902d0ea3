/*
 * Bar attribute change that carries one target sprint id and no old value.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestBarDndBacklogChange : RestBarAttributeChange {
    val sprintId: Long
}
