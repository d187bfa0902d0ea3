package com.almworks.structure.gantt.services

import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.integers.WritableLongSet

/**
 * Folds a run of diffs, oldest first, into one: what was added and what was removed over the
 * run. An element added and then removed within the run is in neither; one removed and then added
 * again is in both (the client drops it and takes it anew).
 */
open class DiffTracker<T, S, W : S> protected constructor(
    protected val elements: (S) -> Sequence<T>,
    protected val newSet: () -> W,
    protected val addTo: (W, T) -> Unit,
) {
    /**
     * Folded state of each element over every call so far. Entries are set but never removed, so
     * an element stays here even when its changes cancel out.
     */
    protected val states = LinkedHashMap<T, DiffTrackerState>()

    fun trackDataChanges(added: S, removed: S) {
        // Removals go before additions, so an element both removed and added in one diff folds as
        // removed then added.
        elements(removed).forEach { states[it] = DiffTrackerState.remove(states[it]) }
        elements(added).forEach { states[it] = DiffTrackerState.add(states[it]) }
    }

    /**
     * An element removed and then added is in both this set and the removed set.
     */
    fun getAdded(): W = collect { it == DiffTrackerState.ADDED || it == DiffTrackerState.REMOVED_THEN_ADDED }

    fun getRemoved(): W = collect { it == DiffTrackerState.REMOVED || it == DiffTrackerState.REMOVED_THEN_ADDED }

    protected fun collect(predicate: (DiffTrackerState) -> Boolean): W {
        val result = newSet()
        states.forEach { (element, state) -> if (predicate(state)) addTo(result, element) }
        return result
    }

    companion object {
        @JvmStatic
        fun ofLongSet(): DiffTracker<Long, LongSet, WritableLongSet> =
            DiffTracker(::longElements, { LongOpenHashSet() }, { set, value -> set.add(value) })

        /**
         * Lazy: the set is read only while the sequence is walked.
         */
        internal fun longElements(set: LongSet): Sequence<Long> = sequence {
            val iterator = set.iterator()
            while (iterator.hasNext()) yield(iterator.nextValue())
        }
    }
}

/**
 * A [DiffTracker] that also folds the changed elements: those changed in some diff of the run and
 * present before and after it.
 */
class DiffChangesTracker<T, S, W : S> private constructor(
    elements: (S) -> Sequence<T>,
    newSet: () -> W,
    addTo: (W, T) -> Unit,
) : DiffTracker<T, S, W>(elements, newSet, addTo) {
    private val changed = LinkedHashSet<T>()

    fun trackDataChanges(added: S, removed: S, changed: S) {
        trackDataChanges(added, removed)
        this.changed.addAll(elements(changed))
    }

    fun getChanged(): W {
        val result = newSet()
        // Any element with a state was added or removed somewhere in the run, so it is left out.
        // Only elements present throughout count as changed.
        changed.filter { states[it] == null }.forEach { addTo(result, it) }
        return result
    }

    companion object {
        @JvmStatic
        fun <T> ofHashSet(): DiffChangesTracker<T, Set<T>, MutableSet<T>> {
            val elements: (Set<T>) -> Sequence<T> = { it.asSequence() }
            return DiffChangesTracker(elements, { HashSet() }, { set, value -> set.add(value) })
        }

        @JvmStatic
        fun ofLongSet(): DiffChangesTracker<Long, LongSet, WritableLongSet> =
            DiffChangesTracker({ longElements(it) }, { LongOpenHashSet() }, { set, value -> set.add(value) })
    }
}
