/*
 * Extension and helper functions that let the primitive long and int collections from the integers
 * library be used with Kotlin and Java collections, sequences and destructuring. They filter into
 * collectors, concatenate, chunk and convert to sets and maps, mostly by wrapping LongCollections
 * and LongIterators. Every function is independent: none keeps state between calls or needs calls
 * in a set order.
 */
package com.almworks.jira.structure.shared.util

import com.almworks.integers.IntArray
import com.almworks.integers.IntIntIterator
import com.almworks.integers.IntIterator
import com.almworks.integers.IntList
import com.almworks.integers.IntLongIterator
import com.almworks.integers.IntProgression
import com.almworks.integers.LongArray
import com.almworks.integers.LongCollections
import com.almworks.integers.LongCollector
import com.almworks.integers.LongIntIterator
import com.almworks.integers.LongIntMap
import com.almworks.integers.LongIterable
import com.almworks.integers.LongIterator
import com.almworks.integers.LongIterators
import com.almworks.integers.LongList
import com.almworks.integers.LongLongIterator
import com.almworks.integers.LongLongMap
import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongProgression
import com.almworks.integers.LongSet
import com.almworks.integers.LongSizedIterable
import com.almworks.jira.structure.api.util.IntegersUtil
import com.almworks.jira.structure.api.util.JavaListToLongListAdapter

import java.util.PrimitiveIterator
import java.util.function.LongPredicate
import java.util.function.ToLongFunction

fun isMutuallyExclusive(set1: LongList, set2: LongList): Boolean = IntegersUtil.isMutuallyExclusive(set1, set2)

fun <T> List<T>.asLongList(f: ToLongFunction<T>): LongList = JavaListToLongListAdapter(this, f)

/**
 * The result is a lazy view that builds a fresh concatenated iterator on each call and reads both
 * sources at that time. Size is a plain sum, so shared values count twice: sizes 2 and 3 give 5.
 */
fun concat(xs: LongSizedIterable, ys: LongSizedIterable): LongSizedIterable = object : LongSizedIterable {
    override fun iterator(): LongIterator = LongIterators.concat(xs, ys)
    override fun size(): Int = xs.size() + ys.size()
    override fun isEmpty(): Boolean = xs.isEmpty() && ys.isEmpty()
}

inline fun LongIterable.sorted(): LongList {
    return LongCollections.toSorted(false, this)
}

inline fun LongIterable.sortedUnique(): LongList = LongCollections.toSortedUnique(this)

inline fun LongList.sortedUnique(): LongList = LongCollections.toSortedUnique(this)

/**
 * The count is endInclusive + 1 - start, so 3..7 gives start 3 and count 5, which yields 3, 4, 5,
 * 6, 7.
 */
fun LongRange.asLongList(): LongProgression = LongProgression.arithmetic(start, (endInclusive + 1L - start).toInt())

/**
 * Scanning from the end means the first match is the last occurrence. An empty list or an absent
 * value gives -1.
 */
fun lastIndexOf(list: IntList, value: Int): Int {
    for (i in list.size() - 1 downTo 0) {
        if (list.get(i) == value) {
            return i
        }
    }
    return -1
}

/**
 * Each cursor value is read once per step. The target collection is returned, so calls can be
 * chained.
 */
fun <C : MutableCollection<Long>> LongIterable.filterTo(to: C, predicate: LongPredicate): C {
    for (it in this) {
        val v = it.value()
        if (predicate.test(v)) to.add(v)
    }
    return to
}

/**
 * The predicate is negated so the filtering loop in filterTo is reused.
 */
fun <C : MutableCollection<Long>> LongIterable.filterNotTo(to: C, predicate: LongPredicate): C =
        filterTo(to, predicate.negate())

/**
 * This overload exists because LongCollector targets are not MutableCollection, but the loop is
 * the same.
 */
fun <C : LongCollector> LongIterable.filterTo(to: C, predicate: LongPredicate): C {
    for (it in this) {
        val v = it.value()
        if (predicate.test(v)) to.add(v)
    }
    return to
}

fun <C : LongCollector> LongIterable.filterNotTo(to: C, predicate: LongPredicate): C =
        filterTo(to, predicate.negate())

/**
 * Each element is mapped by f with no filtering, so equal results are all passed to the collector.
 */
fun <C : LongCollector, T> Iterable<T>.collect(to: C, f: ToLongFunction<T>): C {
    for (it in this) {
        to.add(f.applyAsLong(it))
    }
    return to
}

/**
 * Chunks start at 0, chunkSize, 2*chunkSize and so on, and the last one is clipped to size. With
 * size 10 and chunk size 4, f sees [0,4), [4,8) and [8,10). f runs lazily, only as the sequence is
 * consumed.
 */
inline fun <T> LongList.chunked(chunkSize: Int, crossinline f: (LongList) -> T): Sequence<T> {
    val size = size()
    return IntProgression.range(0, size, chunkSize).asSequence().map { startIdxIt ->
        val startIdx = startIdxIt.value()
        f(subList(startIdx, size.coerceAtMost(startIdx + chunkSize)))
    }
}

// effective conversions to sets

fun LongIterable.toSet(): Set<Long> =
        if (this is LongSizedIterable) when(size()) {
            // A sized source avoids allocating a HashSet for 0 or 1 elements and otherwise
            // presizes it. An unsized source falls back to a default HashSet.
            0 -> emptySet()
            1 -> setOf(iterator().nextValue())
            else -> filterTo(HashSet(size()), LongPredicate { true })
        } else
            filterTo(HashSet(), LongPredicate { true })

/**
 * Each iteration of the sequence starts a new iterator over the receiver.
 */
fun LongIterable.seq() = sequence {
    for (l in this@seq) yield(l.value())
}

/**
 * The collection is copied to a primitive array first, and duplicates collapse in the resulting
 * set.
 */
fun Collection<Long>.toLongSet(): LongSet {
    val ls = toLongArray()
    return LongOpenHashSet.createFrom(*ls)
}

/**
 * Each element of the receiver is a cursor, and its current value becomes the Java element. remove
 * is delegated to the underlying iterator.
 */
fun Iterable<LongIterator>.asJavaIterable(): Iterable<Long> {
    val iterable = this
    return object : Iterable<Long> {
        override fun iterator(): PrimitiveIterator.OfLong {
            val iterator = iterable.iterator()
            return object: PrimitiveIterator.OfLong {
                override fun hasNext() = iterator.hasNext()
                override fun nextLong() = iterator.next().value()
                override fun remove() = (iterator as MutableIterator<LongIterator>).remove()
            }
        }
    }
}

/**
 * The capacity is an upper bound because overlapping values are stored once. Neither operand is
 * modified.
 */
operator fun LongSet.plus(that: LongSet): LongOpenHashSet {
    val newSet = LongOpenHashSet.createForAdd(this.size() + that.size())
    newSet.addAll(this)
    newSet.addAll(that)
    return newSet
}

fun LongCollector.addAll(from: Iterable<Long>) {
    from.forEach { add(it) }
}

fun LongCollector.addAll(from: Sequence<Long>) {
    from.forEach { add(it) }
}

/**
 * These components allow destructuring such as for ((k, v) in ...). They read the cursor's current
 * position, so they hold only until it advances.
 */
operator fun IntIterator.component1(): Int = this.value()

operator fun LongIterator.component1(): Long = this.value()

operator fun IntIntIterator.component1(): Int = this.left()

operator fun IntIntIterator.component2(): Int = this.right()

operator fun IntLongIterator.component1(): Int = this.left()

operator fun IntLongIterator.component2(): Long = this.right()

operator fun LongIntIterator.component1(): Long = this.left()

operator fun LongIntIterator.component2(): Int = this.right()

operator fun LongLongIterator.component1(): Long = this.left()

operator fun LongLongIterator.component2(): Long = this.right()

fun longArray(vararg elements: Long): LongArray = LongArray.create(*elements)

fun intArray(vararg elements: Int): IntArray = IntArray.create(*elements)

/**
 * Keys and values are boxed into a new HashMap, and the source map is left unchanged.
 */
inline fun LongLongMap.toJavaMap(): HashMap<Long, Long> = HashMap<Long, Long>().also { result -> this.forEach { result.put(it.left(), it.right()) } }

inline fun LongIntMap.toJavaMap(): HashMap<Long, Int> = HashMap<Long, Int>().also { result -> this.forEach { result.put(it.left(), it.right()) } }

/**
 * This keeps the values of s1 that are absent from s2, so {1,2,3} and {2,4} give {1,3}.
 */
fun difference(s1: LongSet, s2: LongSet): LongSet = LongOpenHashSet().also { result -> s1.forEach{ val v = it.value(); if (v !in s2) result.add(v) } }
