/*
 * Stores distinct ints in a power-of-two open-addressing table with linear probing. Per-slot prev
 * and next arrays link the occupied slots into a list in insertion order. A slot counts as
 * occupied when it is the first slot or has a link set, so freeing a slot only clears links and
 * stale keys are ignored. Removal shifts later keys of the probe chain back into the hole.
 * Iteration, take, get and the bound methods follow the list, and contains records the found slot
 * for lget and tailIterator.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.AbstractWritableIntSet;
import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntFindingIterator;
import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.IntSizedIterable;
import com.almworks.integers.IntSortedSet;
import com.almworks.integers.IntegersUtils;
import com.almworks.integers.WritableIntSet;

import java.util.Arrays;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Open-addressing int hash set that keeps its elements in a doubly linked insertion order.
 */
public class IntLinkedHashSet extends AbstractWritableIntSet implements WritableIntSet, IntSortedSet {
  static final int DEFAULT_CAPACITY = 4;
  static final float DEFAULT_LOAD_FACTOR = 0.75f;

  private int[] myKeys;
  private int[] myPrevSlot;
  private int[] myNextSlot;
  private int myFirstSlot = -1;
  private int myLastSlot = -1;
  private final float myLoadFactor;
  private int myThreshold;

  private int mySize = 0;
  private int myMask;
  /**
   * Mixed into every hash, so two sets with equal keys can lay them out differently.
   */
  private final int myPerturbation = System.identityHashCode(this);
  /**
   * Slot of the last successful contains; a miss resets it to 0.
   */
  private int myLastFoundSlot;

  public IntLinkedHashSet(int initialCapacity, float loadFactor) {
    if (initialCapacity < 0)
      throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
    if (!(0 < loadFactor && loadFactor < 1))
      throw new IllegalArgumentException("Illegal load factor: " + loadFactor);

    // The table has at least DEFAULT_CAPACITY slots; the threshold is slots times load factor,
    // e.g. 16 slots at 0.75 allow 12 elements.
    int keysLength = IntegersUtils.nextHighestPowerOfTwo(Math.max(DEFAULT_CAPACITY, initialCapacity));
    assert (keysLength & (keysLength - 1)) == 0;

    myLoadFactor = loadFactor;
    int[] keys = new int[keysLength];
    int[] prev = new int[keysLength];
    int[] next = new int[keysLength];
    // -1 in both links marks a slot empty unless it is myFirstSlot, so the link arrays must start
    // filled with -1.
    Arrays.fill(prev, -1);
    Arrays.fill(next, -1);
    init(keys, prev, next, (int) (keysLength * loadFactor));
  }

  public IntLinkedHashSet(int initialCapacity) {
    this(initialCapacity, DEFAULT_LOAD_FACTOR);
  }

  public IntLinkedHashSet() {
    this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
  }

  private void init(int[] keys, int[] prev, int[] next, int threshold) {
    myKeys = keys;
    myPrevSlot = prev;
    myNextSlot = next;
    myThreshold = threshold;
    myMask = keys.length - 1;
    assert (myMask & (myMask + 1)) == 0;
  }

  public static IntLinkedHashSet createForAdd(int count, float loadFactor) {
    // Count 12 at 0.75 asks for capacity 17, so count elements fit under the threshold.
    int initialCapacity = (int) (count / loadFactor) + 1;
    return new IntLinkedHashSet(initialCapacity, loadFactor);
  }

  public static IntLinkedHashSet createForAdd(int count) {
    return createForAdd(count, DEFAULT_LOAD_FACTOR);
  }

  public static IntLinkedHashSet createFrom(IntIterable keys) {
    int capacity = IntCollections.sizeOfIterable(keys, 0);
    IntLinkedHashSet set = createForAdd(capacity);
    for (IntIterator it : keys)
      set.add(it.value());
    return set;
  }

  public static IntLinkedHashSet createFrom(int... keys) {
    return createFrom(keys == null ? IntList.EMPTY : new IntArray(keys));
  }

  protected int hash(int value) {
    return IntegersUtils.hash(value ^ myPerturbation);
  }

  private int valueIndex(int value) {
    return hash(value) & myMask;
  }

  private static int index(int hash, int mask) {
    return hash & mask;
  }

  /**
   * Reinserts keys in list order, keeping insertion order; probing checks the new arrays, where
   * only already-placed slots count as taken.
   */
  private void resize(int newCapacity) {
    assert (newCapacity & (newCapacity - 1)) == 0 && newCapacity > 0;

    int mask = newCapacity - 1;
    int[] keysNew = new int[newCapacity];
    int[] prevNew = new int[newCapacity];
    int[] nextNew = new int[newCapacity];
    Arrays.fill(prevNew, -1);
    Arrays.fill(nextNew, -1);

    int lastSlot = -1;
    int firstSlot = -1;
    for (int slot = myFirstSlot; slot >= 0; slot = myNextSlot[slot]) {
      int value = myKeys[slot];
      int newSlot = index(hash(value), mask);
      while (allocated(newSlot, firstSlot, nextNew, prevNew)) {
        newSlot = index(newSlot + 1, mask);
      }

      if (lastSlot >= 0) nextNew[lastSlot] = newSlot;
      else firstSlot = newSlot;
      keysNew[newSlot] = value;
      prevNew[newSlot] = lastSlot;
      nextNew[newSlot] = -1;
      lastSlot = newSlot;
    }
    myLastSlot = lastSlot;
    myFirstSlot = firstSlot;
    init(keysNew, prevNew, nextNew, (int) (newCapacity * myLoadFactor));
  }

  private boolean allocated(int slot) {
    return allocated(slot, myFirstSlot, myNextSlot, myPrevSlot);
  }

  /**
   * A lone element has both links -1, hence the explicit first-slot check.
   */
  private static boolean allocated(int slot, int first, int[] next, int[] prev) {
    return slot == first || next[slot] >= 0 || prev[slot] >= 0;
  }

  protected boolean include0(int value) {
    // Grows before probing: with 16 slots and threshold 12, adding a 13th element first doubles to
    // 32 slots, even when the value is a duplicate.
    if (size() + 1 > myThreshold) // max size exceeded
      resize(myKeys.length << 1);

    return include1(value);
  }

  /**
   * Probes from the home slot to a free one; finding the value first means it is present. New keys
   * become the list tail.
   */
  private boolean include1(int value) {
    int newSlot = valueIndex(value);
    while(allocated(newSlot)) {
      if (value == myKeys[newSlot])
        return false;
      newSlot = index(newSlot + 1, myMask);
    }

    if (myLastSlot >= 0)
      myNextSlot[myLastSlot] = newSlot;
    if (myFirstSlot < 0)
      myFirstSlot = newSlot;
    myKeys[newSlot] = value;
    myPrevSlot[newSlot] = myLastSlot;
    myNextSlot[newSlot] = -1;
    myLastSlot = newSlot;
    mySize++;
    return true;
  }

  @Override
  public void addAll(int... values) {
    if (values.length > 10)
      addAll(new IntArray(values));
    else
      super.addAll(values);
  }

  public void addAll(IntSizedIterable values) {
    modified();
    int newSize = size() + values.size();
    if (newSize > myThreshold) {
      // Grows once per batch, counting duplicates too: 20 present plus 30 new at 0.75 gives
      // (int)(50/0.75)+1 = 67, rounded up to a power of two.
      int newCap = IntegersUtils.nextHighestPowerOfTwo((int) (newSize / myLoadFactor) + 1);
      resize(newCap);
    }
    for (IntIterator it : values)
      include1(it.value());
  }

  public void addAll(IntList values) {
    addAll((IntSizedIterable) values);
  }

  /**
   * slotCurr starts as the hole. Scanning forward through occupied slots, the first key allowed to
   * sit in the hole moves there with its links. Its neighbours and the first and last pointers are
   * repointed, its old slot becomes the hole, and this repeats until an empty slot. Example with
   * mask 7: A (home 3) at 3, B (home 3) at 4, C (home 5) at 5; removing A moves B to 3, leaves C,
   * and frees 4.
   */
  private void shiftConflictingKeys(int slotCurr) {
    int slotPrev;
    while(true) {
      slotPrev = slotCurr;
      slotCurr = index(slotCurr + 1, myMask);
      while(allocated(slotCurr)) {
        final int slotOther = valueIndex(myKeys[slotCurr]);
        // True when the key's home slot lies cyclically outside (slotPrev, slotCurr], so its probe
        // passes the hole; the second form covers wrapping past the table end.
        if (slotPrev <= slotCurr ? slotPrev >= slotOther || slotOther > slotCurr : slotPrev >= slotOther && slotOther > slotCurr) {
          break;
        }
        slotCurr = index(slotCurr + 1, myMask);
      }

      if (!allocated(slotCurr)) break;

      final int nextSlot = myNextSlot[slotCurr];
      final int prevSlot = myPrevSlot[slotCurr];
      myKeys[slotPrev] = myKeys[slotCurr];
      myPrevSlot[slotPrev] = prevSlot;
      myNextSlot[slotPrev] = nextSlot;

      if (nextSlot >= 0)
        myPrevSlot[nextSlot] = slotPrev;
      else
        myLastSlot = slotPrev;

      if (prevSlot >= 0)
        myNextSlot[prevSlot] = slotPrev;
      else
        myFirstSlot = slotPrev;
    }

    // The last hole is emptied by clearing its links; its stale key stays.
    myPrevSlot[slotPrev] = -1;
    myNextSlot[slotPrev] = -1;
  }

  public boolean exclude0(int value) {
    int slot = find(value);
    if (slot < 0)
      return false;

    return excludeSlot(slot);
  }

  /**
   * Unlinks first so the freed slot reads as empty while later keys are shifted.
   */
  private boolean excludeSlot(int slot) {
    final int nextSlot = myNextSlot[slot];
    myNextSlot[slot] = -1;
    final int prevSlot = myPrevSlot[slot];
    myPrevSlot[slot] = -1;
    if (myFirstSlot == slot) {
      myFirstSlot = nextSlot;
    } else if (prevSlot >= 0) {
      myNextSlot[prevSlot] = nextSlot;
    }

    if (myLastSlot == slot) {
      myLastSlot = prevSlot;
    } else if (nextSlot >= 0) {
      myPrevSlot[nextSlot] = prevSlot;
    }

    mySize--;
    shiftConflictingKeys(slot);
    return true;
  }

  /**
   * Keys stay in the array; clearing the links alone empties every slot.
   */
  public void clear() {
    mySize = 0;
    myFirstSlot = -1;
    myLastSlot = -1;
    Arrays.fill(myPrevSlot, -1);
    Arrays.fill(myNextSlot, -1);
  }

  /**
   * @return True if set contains key, false otherwise. On success the found slot is remembered
   * for {@link #lget()} and {@link #tailIterator(int)}.
   */
  @Override
  public boolean contains(int value) {
    int slot = find(value);
    if (slot >= 0) {
      myLastFoundSlot = slot;
      return true;
    } else {
      myLastFoundSlot = 0;
      return false;
    }
  }

  /**
   * @return last found value; call after {@link #contains(int)}
   */
  public int lget() {
    return myKeys[myLastFoundSlot];
  }

  /**
   * Move specific value to the bottom of the set's order
   * @return true if the value was moved
   */
  public boolean touch(int value) {
    int slot = find(value);
    if (slot < 0 || slot == myLastSlot)
      return false;

    // Because slot is not the tail, nextSlot is a real slot, so its prev link can be updated.
    final int nextSlot = myNextSlot[slot];
    final int prevSlot = myPrevSlot[slot];
    if (myFirstSlot == slot)
      myFirstSlot = nextSlot;
    else {
      myNextSlot[prevSlot] = nextSlot;
    }

    myPrevSlot[nextSlot] = prevSlot;

    myPrevSlot[slot] = myLastSlot;
    myNextSlot[slot] = -1;

    myNextSlot[myLastSlot] = slot;
    myLastSlot = slot;
    return true;
  }

  /**
   * Retrieves and removes first element from set. "First" is iteration-order-dependent.
   * @return first element if set is not empty, 0 otherwise
   */
  public int take() {
    if (myFirstSlot < 0)
      return 0;
    int key = myKeys[myFirstSlot];
    excludeSlot(myFirstSlot);
    return key;
  }

  /**
   * Retrieves, but not removes the first element from set. "First" is iteration-order-dependent.
   * @return first element if set is not empty, 0 otherwise
   */
  public int get() {
    if (myFirstSlot < 0)
      return 0;
    return myKeys[myFirstSlot];
  }

  /**
   * Stops at the first empty slot, which relies on removal keeping probe chains unbroken.
   */
  int find(int value) {
    int slot = valueIndex(value);
    while(allocated(slot)) {
      if (value == myKeys[slot])
        return slot;
      slot = index(slot + 1, myMask);
    }
    return -1;
  }

  @Override
  public int size() {
    return mySize;
  }

  public int getThreshold() {
    return myThreshold;
  }

  /**
   * Copies in table slot order, not insertion order.
   */
  protected void toNativeArrayImpl(int[] dest, int destPos) {
    int j = destPos;
    for (int i = 0; i < myKeys.length; i++) {
      if (allocated(i))
        dest[j++] = myKeys[i];
    }
  }

  @Override
  public @NotNull
  IntIterator iterator() {
    return failFast(new ForwardIterator(myFirstSlot));
  }

  public @NotNull IntIterator tailIterator(int fromKey) {
    // Starts at fromKey itself, inclusive; an absent key gives an empty iterator.
    return contains(fromKey) ? failFast(new ForwardIterator(myLastFoundSlot)) : IntIterator.EMPTY;
  }

  public @NotNull
  IntIterator iterator(boolean forward) {
    return forward ? iterator() : failFast(new BackwardIterator(myLastSlot));
  }

  private class ForwardIterator extends IntFindingIterator {
    int curSlot = myFirstSlot;

    ForwardIterator(int fromSlot) {
      curSlot = fromSlot;
    }

    protected boolean findNext() {
      if (curSlot == -1)
        return false;
      myNext = myKeys[curSlot];
      curSlot = myNextSlot[curSlot];
      return true;
    }
  }

  private class BackwardIterator extends IntFindingIterator {
    int curSlot;

    BackwardIterator(int fromSlot) {
      curSlot = fromSlot;
    }

    protected boolean findNext() {
      if (curSlot == -1)
        return false;
      myNext = myKeys[curSlot];
      curSlot = myPrevSlot[curSlot];
      return true;
    }
  }

  /**
   * First element in insertion order, or Integer.MIN_VALUE when empty; getLowerBound gives the
   * last, or Integer.MAX_VALUE.
   */
  public int getUpperBound() {
    return myFirstSlot < 0 ? Integer.MIN_VALUE : myKeys[myFirstSlot];
  }

  public int getLowerBound() {
    return myLastSlot < 0 ? Integer.MAX_VALUE : myKeys[myLastSlot];
  }

  /**
   * Dumps every slot, empty ones too, as key[prev,next] after the first and last slot numbers.
   */
  public StringBuilder toString(StringBuilder builder) {
    builder.append("{f=").append(myFirstSlot).append(" l=").append(myLastSlot).append("| ");
    for (int i = 0; i < myKeys.length; i++) {
      builder.append(myKeys[i]).append("[").append(myPrevSlot[i]).append(",").append(myNextSlot[i]).append("]");
      if (i + 1 < myKeys.length)
        builder.append(", ");
    }
    return builder.append("}");
  }
}
