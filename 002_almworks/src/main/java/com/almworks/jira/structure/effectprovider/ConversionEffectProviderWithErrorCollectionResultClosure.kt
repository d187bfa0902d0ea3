package com.almworks.jira.structure.effectprovider

import com.atlassian.jira.util.SimpleErrorCollection

internal class ConversionEffectProviderWithErrorCollectionResultClosure(
    private val action: (SimpleErrorCollection) -> Any?,
    private val errorCollection: SimpleErrorCollection
) : () -> Any? {

    /**
     * Defers the action so it runs later against the same error collection given at construction.
     */
    override fun invoke(): Any? = action(errorCollection)
}
