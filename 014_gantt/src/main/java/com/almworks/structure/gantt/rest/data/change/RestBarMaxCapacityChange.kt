/*
 * Single-value bar change whose old and new values are nullable Doubles.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestBarMaxCapacityChange : RestBarSingleValueChange<Double?>
