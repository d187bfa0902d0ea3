/*
 * Single-value bar change whose old and new values are non-null Longs.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestBarLevelingDelayChange : RestBarSingleValueChange<Long>
