/*
 * A function object that, when invoked, inserts the row produced by an earlier action step via the
 * provider's addRowBefore, using the stored row id and forest source.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.util.Response

internal class ConversionEffectProviderResolveRemoveSourceRowClosure2(
    private val provider: ConversionEffectProvider,
    private val afterRowId: Long,
    private val addNewRow: ConversionEffectProvider.ActionStep<Long>,
    private val forestSource: ForestSource
) : (Unit) -> Response<*> {
    override fun invoke(p1: Unit): Response<*> {
        // The addNewRow step must already have a result here; a null result throws
        // NullPointerException.
        return provider.addRowBefore(afterRowId, addNewRow.result!!, forestSource)
    }
}
