/*
 * Returns the last change in the given iterable that satisfies the predicate, or null when none
 * does, including when the iterable is empty; one shared stateless instance serves every call.
 */
package com.almworks.jira.structure.extension.attribute

/**
 * Finds last matching element in an iterable
 */
internal object TransitionDateProviderTransitionDateLoaderSearcherClosure2: (Iterable<TransitionDateProvider.FieldChange>, (TransitionDateProvider.FieldChange) -> Boolean) -> TransitionDateProvider.FieldChange? {
    override fun invoke(list: Iterable<TransitionDateProvider.FieldChange>, predicate: (TransitionDateProvider.FieldChange) -> Boolean): TransitionDateProvider.FieldChange? {
        return list.findLast(predicate)
    }

}
