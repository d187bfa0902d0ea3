/*
 * Single-value bar change whose old and new values are nullable Ints.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestBarLevelingPriorityChange : RestBarSingleValueChange<Int?>
