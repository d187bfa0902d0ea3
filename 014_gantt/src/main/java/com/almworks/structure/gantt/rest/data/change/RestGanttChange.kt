/*
 * Empty marker interface that serves as the common supertype of the bar attribute changes.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestGanttChange
