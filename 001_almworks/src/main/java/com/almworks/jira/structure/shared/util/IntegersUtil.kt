/*
 * Helpers that connect the primitive long and int collections to Kotlin and Java collections:
 * sorting, filtering into targets, chunking, and converting to sets, maps, sequences and
 * iterables. The component operators let primitive iterators be destructured in for loops, as
 * difference does. Most functions stand alone and keep no state; filterNotTo and toSet reuse
 * filterTo, and isMutuallyExclusive and the sorting helpers delegate to library calls.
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

fun isMutuallyExclusive(set1: LongList, set2: LongList): Boolean =
  IntegersUtil.isMutuallyExclusive(set1, set2)

fun <T> List<T>.asLongList(f: ToLongFunction<T>): LongList = JavaListToLongListAdapter(this, f)

/**
 * Builds a view over xs and ys, not a copy; size adds both sizes, so a value present in both is
 * counted twice.
 */
fun concat(xs: LongSizedIterable, ys: LongSizedIterable): LongSizedIterable =
object: LongSizedIterable {
  override fun iterator(): LongIterator = LongIterators.concat(xs, ys)
  override fun size(): Int = xs.size() + ys.size()
  override fun isEmpty(): Boolean = xs.isEmpty() && ys.isEmpty()
}

fun LongIterable.sorted(): LongList = LongCollections.toSorted(false, this)

fun LongIterable.sortedUnique(): LongList = LongCollections.toSortedUnique(this)

fun LongList.sortedUnique(): LongList = LongCollections.toSortedUnique(this)

/**
 * The element count is endInclusive + 1 - start; for 5..8 that gives start 5 with count 4, which
 * yields 5, 6, 7 and 8, and an empty range such as 5..4 gives count 0.
 */
fun LongRange.asLongList(): LongProgression =
  LongProgression.arithmetic(start, (endInclusive + 1 - start).toInt())

/**
 * Scans from the end, so the first match found is the highest index; returns -1 when the value is
 * absent or the list is empty.
 */
fun lastIndexOf(list: IntList, value: Int): Int {
  for (i in list.size() - 1 downTo 0) {
    if (list[i] == value) {
      return i
    }
  }
  return -1
}

/**
 * Adds matching values in iteration order without clearing the target, then returns that same
 * target so calls can chain.
 */
fun <C : MutableCollection<Long>> LongIterable.filterTo(to: C, predicate: LongPredicate): C {
  for (it in this.iterator()) {
    val next = it.value()
    if (predicate.test(next)) {
      to.add(next)
    }
  }
  return to
}

fun <C : MutableCollection<Long>> LongIterable.filterNotTo(to: C, predicate: LongPredicate): C =
  filterTo(to, predicate.negate())

/**
 * Same filtering as the MutableCollection overload, but for a primitive LongCollector target,
 * which avoids boxing.
 */
fun <C : LongCollector> LongIterable.filterTo(to: C, predicate: LongPredicate): C {
  for (it in this.iterator()) {
    val next = it.value()
    if (predicate.test(next)) {
      to.add(next)
    }
  }
  return to
}

fun <C : LongCollector> LongIterable.filterNotTo(to: C, predicate: LongPredicate): C =
  filterTo(to, predicate.negate())

/**
 * Maps every item through f and adds the result, keeping duplicates; the target instance is
 * returned.
 */
inline fun <C : LongCollector, T> Iterable<T>.collect(to: C, f: ToLongFunction<T>): C {
  for (item in this) {
    to.add(f.applyAsLong(item))
  }
  return to
}

/**
 * Lazy: chunks are cut and f is called only as the sequence is consumed. Each chunk ends at start
 * + chunkSize or at size, whichever is smaller, so with size 10 and chunkSize 4 the last chunk
 * covers 8 to 10.
 */
inline fun <T> LongList.chunked(chunkSize: Int, crossinline f: (LongList) -> T): Sequence<T> {
  val size = this.size()
  return IntProgression.range(0, size, chunkSize).asSequence().map {
    val chunk = subList(it.value(), size.coerceAtMost(it.value() + chunkSize))
    f(chunk)
  }
}

/**
 * Sized inputs of 0 or 1 values get a small read-only set, and larger ones get a HashSet presized
 * to their size; unsized inputs use a default HashSet.
 */
fun LongIterable.toSet(): Set<Long> =
  if (this is LongSizedIterable)
    when (size()) {
      0 -> emptySet()
      1 -> setOf(iterator().nextValue())
      else -> filterTo(HashSet(size()), LongPredicate { true })
    }
  else
    filterTo(HashSet(), LongPredicate { true })

/**
 * Values are pulled from the iterator only as the sequence is iterated.
 */
fun LongIterable.seq(): Sequence<Long> = sequence {
  iterator().forEach { yield(it.value()) }
}

fun Collection<Long>.toLongSet(): LongSet = LongOpenHashSet.createFrom(*this.toLongArray())

/**
 * Each element is a cursor, and its current value() is what the Java iterator returns.
 */
fun Iterable<LongIterator>.asJavaIterable(): Iterable<Long> =
  object : Iterable<Long> {
    override fun iterator(): PrimitiveIterator.OfLong =
      this@asJavaIterable.iterator().let { iterator ->
        object : PrimitiveIterator.OfLong {
          override fun hasNext(): Boolean = iterator.hasNext()
          override fun nextLong(): Long = iterator.next().value()
          // Removal only works when the outer iterator is a MutableIterator; otherwise the cast
          // throws.
          override fun remove() = (iterator as MutableIterator<LongIterator>).remove()
        }
      }
  }

/**
 * Presizes for both sets; values common to both are stored once, and neither operand is changed.
 */
operator fun LongSet.plus(that: LongSet): LongOpenHashSet =
  LongOpenHashSet.createForAdd(size() + that.size()).apply {
    addAll(this@plus)
    addAll(that)
  }

fun LongCollector.addAll(from: Iterable<Long>) = from.forEach(::add)

fun LongCollector.addAll(from: Sequence<Long>) = from.forEach(::add)

operator fun IntIterator.component1(): Int = value()

operator fun LongIterator.component1(): Long = value()

operator fun IntIntIterator.component1(): Int = left()

operator fun IntIntIterator.component2(): Int = right()

operator fun IntLongIterator.component1(): Int = left()

operator fun IntLongIterator.component2(): Long = right()

operator fun LongIntIterator.component1(): Long = left()

operator fun LongIntIterator.component2(): Int = right()

operator fun LongLongIterator.component1(): Long = left()

operator fun LongLongIterator.component2(): Long = right()

fun longArray(vararg elements: Long): LongArray = LongArray.create(*elements)

fun intArray(vararg elements: Int): IntArray = IntArray.create(*elements)

fun LongLongMap.toJavaMap(): HashMap<Long, Long> = HashMap<Long, Long>().apply {
  for (i in this@toJavaMap.iterator()) put(i.left(), i.right())
}

fun LongIntMap.toJavaMap(): HashMap<Long, Int> = HashMap<Long, Int>().apply {
  for (i in this@toJavaMap.iterator()) put(i.left(), i.right())
}

/**
 * Keeps each value of s1 that s2 lacks; the (k) destructuring uses LongIterator.component1.
 */
fun difference(s1: LongSet, s2: LongSet): LongSet = LongOpenHashSet().also {
  for ((k) in s1) if (k !in s2) it.add(k)
}
