/*
 * A reversible chain step: ChainedApplier calls apply in order, and calls reverse on earlier steps
 * after a later step fails.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

@PublicApi
interface ChainElement<T> {
    suspend fun apply(): Result<T?>?
    suspend fun reverse(): Result<T?>?
}
