package com.almworks.structure.gantt.sandbox.effector

/**
 * Ordered set of changes, each of which is either runnable or empty
 */
class UpdateSet<T> : Iterable<T> {

    /**
     * Keeps insertion order and duplicates; empty updates still appear when iterating.
     */
    private val updates: MutableList<Update<T>> = mutableListOf()

    fun add(change: T, isRunnable: Boolean): UpdateSet<T> {
        updates.add(Update.of(change, isRunnable))
        return this
    }

    /**
     * @return changes of the runnable updates
     */
    fun runnableUpdates(): List<T> {
        // Order is preserved; empty updates are dropped, so the result may be shorter than the
        // iteration.
        return updates.filterIsInstance<Update.Runnable<T>>()
                .map(Update<T>::change)
    }

    /**
     * @return true if there is at least one runnable update
     */
    fun hasRunnableUpdates(): Boolean {
        return updates.filterIsInstance<Update.Runnable<T>>().isNotEmpty()
    }

    /**
     * Iterates every change, runnable or empty, in the order added.
     */
    override fun iterator(): Iterator<T> = updates.map(Update<T>::change).iterator()

    /**
     * Subclasses only mark runnability; both carry the change unchanged.
     */
    private sealed class Update<T> constructor(val change: T) {
        class Empty<T>(change: T) : Update<T>(change)
        class Runnable<T>(change: T) : Update<T>(change)

        companion object {
            fun <U> of(change: U, isRunnable: Boolean): Update<U> =
                    if (isRunnable) Runnable(change) else Empty(change)
        }
    }
}
