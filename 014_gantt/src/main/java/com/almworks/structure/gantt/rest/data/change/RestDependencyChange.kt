/*
 * Dependency change given as an old and new pair of bar dependencies, either of which may be null;
 * unlike the bar changes, it does not extend RestGanttChange.
 */
package com.almworks.structure.gantt.rest.data.change

import com.almworks.structure.gantt.rest.data.RestBarDependency
import com.atlassian.annotations.PublicApi

@PublicApi
interface RestDependencyChange {
    val newValue: RestBarDependency?
    val oldValue: RestBarDependency?
}
