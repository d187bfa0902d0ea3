/*
 * Binds an action to one error collection; invoking it runs the action on that collection and
 * returns its result.
 */
package com.almworks.jira.structure.effectprovider

import com.atlassian.jira.util.SimpleErrorCollection

internal class ConversionEffectProviderWithErrorCollectionResultClosure<T>(
    private val action: (SimpleErrorCollection) -> T,
    private val errorCollection: SimpleErrorCollection
) : () -> T {

    override fun invoke(): T = action(errorCollection)
}
