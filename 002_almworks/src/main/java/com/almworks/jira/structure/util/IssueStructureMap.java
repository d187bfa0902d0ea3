/*
 * Keeps a set of issue-to-structure pairs by packing each pair into one long, with the issue in
 * the high bits and the structure in the low 16, and storing it in a sorted long set. Because of
 * that packing, all pairs of one issue sit next to each other in ascending structure order. This
 * lets getStructures start at the issue's lowest possible key and read until the issue changes. A
 * nested Builder gathers encoded pairs that replaceFrom swaps in wholesale, and
 * getDifferenceReport compares a builder against the live set.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongAmortizedSet;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSetBuilder;

public class IssueStructureMap {
  private static final int SHIFT = 16;
  /**
   * The issue mask keeps 47 bits, so the shifted issue occupies bits 16 to 62, stays below the
   * sign bit, and encoded values are never negative.
   */
  private static final long ISSUE_MASK = (1L << (64 - SHIFT - 1)) - 1L;
  private static final long STRUCTURE_MASK = (1L << SHIFT) - 1L;
  private final LongAmortizedSet mySet = new LongAmortizedSet();

  public boolean contains(Long issue, Long structure) {
    if (issue == null || structure == null)
      return false;
    // Only nulls give false; ids outside the masks still throw IllegalArgumentException from
    // encode.
    return mySet.contains(encode(issue, structure));
  }

  public LongIterator getStructures(Long issue) {
    if (issue == null || issue <= 0L)
      return LongIterator.EMPTY;
    // Structure 0 gives the smallest key for this issue, e.g. issue 5 becomes 5 << 16 = 327680, so
    // the tail iterator begins at the first pair of issue 5 if there is one.
    long base = encode(issue, 0L);
    LongIterator bi = mySet.tailIterator(base);
    return new DecodingIterator(bi, issue);
  }

  public boolean hasStructures(Long issue) {
    LongIterator ii = getStructures(issue);
    return ii.hasNext();
  }

  private static long decodeIssue(long encoded) {
    return (encoded >> SHIFT) & ISSUE_MASK;
  }

  private static long decodeStructure(long encoded) {
    return encoded & STRUCTURE_MASK;
  }

  private static long encode(long issue, long structure) {
    // Negative ids fail these checks too, because the mask clears their high bits; structure ids
    // must lie in 0..65535.
    if ((issue & ISSUE_MASK) != issue)
      throw new IllegalArgumentException("invalid issue id " + issue);
    if ((structure & STRUCTURE_MASK) != structure)
      throw new IllegalArgumentException("invalid structure id " + structure);
    // Example: issue 5 and structure 3 encode to 327680 | 3 = 327683.
    return (issue << SHIFT) | structure;
  }

  public void replaceFrom(Builder indexBuilder) {
    mySet.clear();
    mySet.addAll(indexBuilder.getBuilder());
  }

  public boolean isEmpty() {
    return mySet.isEmpty();
  }

  public void remove(long issue, long structure) {
    mySet.remove(encode(issue, structure));
  }

  public void add(long issue, long structure) {
    mySet.add(encode(issue, structure));
  }

  public void clear() {
    mySet.clear();
  }

  public String getDifferenceReport(Builder builder) {
    // Merges the two sequences in ascending order; an exhausted side is held at Long.MAX_VALUE so
    // the other side's remaining values compare as smaller and are drained.
    LongIterator sample = builder.getBuilder().toList().iterator();
    LongIterator current = mySet.iterator();
    StringBuilder b = new StringBuilder();
    boolean cb = current.hasNext();
    boolean sb = sample.hasNext();
    long cv = cb ? current.nextValue() : Long.MAX_VALUE;
    long sv = sb ? sample.nextValue() : Long.MAX_VALUE;
    while (cb || sb) {
      if (cv < sv) {
        // A value only in the live set is reported as extra and one only in the builder as missed;
        // equal values advance both sides and are not reported.
        b.append("\n    ISM extra ").append(decodeIssue(cv)).append(" -> ").append(decodeStructure(cv));
        cb = current.hasNext();
        cv = cb ? current.nextValue() : Long.MAX_VALUE;
      } else if (sv < cv) {
        b.append("\n    ISM miss  ").append(decodeIssue(sv)).append(" -> ").append(decodeStructure(sv));
        sb = sample.hasNext();
        sv = sb ? sample.nextValue() : Long.MAX_VALUE;
      } else {
        cb = current.hasNext();
        cv = cb ? current.nextValue() : Long.MAX_VALUE;
        sb = sample.hasNext();
        sv = sb ? sample.nextValue() : Long.MAX_VALUE;
      }
      // The report is cut once it passes 2048 characters; a null result means no difference was
      // found.
      if (b.length() > 2048) {
        b.append("\n    ....");
        break;
      }
    }
    return b.length() == 0 ? null : b.toString();
  }

  private static class DecodingIterator extends LongFindingIterator {
    private final LongIterator mySetIterator;
    private final long myIssue;

    public DecodingIterator(LongIterator setIterator, long issue) {
      mySetIterator = setIterator;
      myIssue = issue;
    }

    protected boolean findNext() {
      if (!mySetIterator.hasNext())
        return false;
      long next = mySetIterator.nextValue();
      // The first key with another issue ends the iteration, since all later keys belong to higher
      // issues.
      if (decodeIssue(next) != myIssue)
        return false;
      myNext = decodeStructure(next);
      return true;
    }
  }

  public static class Builder {
    private final LongSetBuilder myBuilder = new LongSetBuilder();

    public void put(long issue, long structure) {
      myBuilder.add(encode(issue, structure));
    }

    private LongSetBuilder getBuilder() {
      return myBuilder;
    }
  }
}
