/*
 * Bar change that records a mode string together with the full scheduling state before and after
 * the change.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestSchedulingChange : RestBarAttributeChange {
    val mode: String
    val newState: RestScheduledState
    val oldState: RestScheduledState
}
