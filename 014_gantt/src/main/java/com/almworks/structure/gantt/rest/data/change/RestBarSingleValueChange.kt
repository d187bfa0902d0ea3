/*
 * Generic bar change that pairs an old and a new value of type T; whether they may be null depends
 * on T.
 */
package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestBarSingleValueChange<T> : RestBarAttributeChange {
    val newValue: T
    val oldValue: T
}
