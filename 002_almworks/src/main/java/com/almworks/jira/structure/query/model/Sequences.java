/*
 * Helpers around Sequence: draining into collectors or index-aligned array pairs, pushing int
 * lists into an acceptor after a prePush size hint, and trace logging of pushes that skips
 * sequence classes marked Auxiliary unless a dark feature enables them. CalcOnce supports
 * sequences that produce all output in one calculation.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntCollector;
import com.almworks.integers.IntIntIterator;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.base.Supplier;
import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class Sequences {
  /**
   * Initial capacity of the stack arrays in StructuralJoin.
   */
  static final int DEFAULT_BUFFER_SIZE = 100;

  static final String LOG_PUSHES_FROM_AUX_SEQUENCES_P = "structure.sjql.logAuxPushes";
  static final String LOG_LARGE_PUSHES_P = "structure.sjql.logLargePushes";

  public static void drainTo(@NotNull Sequence seq, @NotNull IntCollector target) {
    Sequence.Acceptor drainer = new SequenceCollector(target, seq);
    while (seq.advance(drainer));
  }

  static Pair<IntArray, IntArray> drain(Sequence seq) {
    IntArray l = new IntArray();
    IntArray r = new IntArray();
    // Each pair adds to l and r together, so both arrays stay index-aligned.
    for (IntIntIterator pair : new SequencePairIterator(seq)) {
      l.add(pair.left()); r.add(pair.right());
    }
    return Pair.of(l, r);
  }

  static void push(Sequence.Acceptor acceptor, IntList list) {
    // An empty list causes no prePush call.
    if (!list.isEmpty()) {
      acceptor.prePush(list.size());
      for (IntIterator ii : list) {
        acceptor.push(ii.value());
      }
    }
  }

  static void push(Sequence.Acceptor acceptor, IntList l, IntList r) {
    // Pairs are formed by index, so sizes must match; the message lists both sides.
    if (l.size() != r.size())
      throw new IllegalStateException(l.size() + " != " + r.size() +
        "\n" + IntCollections.append(null, l) +
        "\n" + IntCollections.append(null, r));
    if (!l.isEmpty()) {
      acceptor.prePush(l.size());
      IntIterator li = l.iterator();
      IntIterator ri = r.iterator();
      while (li.hasNext()) {
        acceptor.push(li.nextValue(), ri.nextValue());
      }
    }
  }

  static void logPrePush(Logger log, Sequence sequence, int n) {
    if (log.isTraceEnabled() && shouldLogPushesFrom(sequence)) {
      log.trace(debugId(sequence) + " prePush " + n);
    }
  }

  static void logPush(Logger log, Sequence sequence, String element) {
    if (log.isTraceEnabled() && shouldLogPushesFrom(sequence)) {
      log.trace(debugId(sequence) + " -> " + element);
    }
  }

  static void logLargePush(Logger log, Sequence sequence, Supplier<String> largeString) {
    // Large payloads also need their own dark feature, and the supplier builds the string only
    // after every check passes.
    if (log.isTraceEnabled() && shouldLogPushesFrom(sequence) && DarkFeatures.getBoolean(LOG_LARGE_PUSHES_P)) {
      log.trace(debugId(sequence) + " -> " + largeString.get());
    }
  }

  static String debugId(Sequence sequence) {
    return "S" + Util.shortHash(sequence);
  }

  /**
   * Per-thread cache of classes found to lack Auxiliary; auxiliary classes aren't cached, so their
   * annotation is looked up on every call.
   */
  private static final ThreadLocal<Set<Class<? extends Sequence>>> nonAuxiliarySequenceTypes =
    new ThreadLocal<Set<Class<? extends Sequence>>>() {
      protected Set<Class<? extends Sequence>> initialValue() {
      return Sets.newHashSet();
      }
    };

  static boolean shouldLogPushesFrom(Sequence s) {
    if (s == null) return false;
    // With this flag on, every non-null sequence is logged, auxiliary or not.
    if (DarkFeatures.getBoolean(LOG_PUSHES_FROM_AUX_SEQUENCES_P))
      return true;
    Class<? extends Sequence> cls = s.getClass();
    Set<Class<? extends Sequence>> nonAuxiliarySeqTypesForThread = nonAuxiliarySequenceTypes.get();
    if (nonAuxiliarySeqTypesForThread.contains(cls))
      return true;
    boolean auxiliary;
    try {
      auxiliary = cls.isAnnotationPresent(Auxiliary.class);
    } catch (Exception e) {
      // A failing annotation lookup counts as auxiliary, so that class's pushes aren't logged.
      auxiliary = true;
    }
    if (!auxiliary) {
      nonAuxiliarySeqTypesForThread.add(cls);
    }
    return !auxiliary;
  }

  /**
   * Runs calculate on the first advance only; that call and every later one return false, so a
   * drain loop makes exactly one call.
   */
  public abstract static class CalcOnce extends Sequence.BaseSequence {
    private boolean myCalculated;

    @Override
    public final boolean advance(Sequence.Acceptor acceptor) {
      if (!myCalculated) {
        calculate(acceptor);
        // Set after calculate, so a calculate that throws runs again on the next advance.
        myCalculated = true;
      }
      return false;
    }

    protected abstract void calculate(Sequence.Acceptor acceptor);
  }
}
