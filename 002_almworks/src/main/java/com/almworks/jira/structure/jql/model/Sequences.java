/*
 * Static helpers shared by sequence code. They drain a Sequence into collectors or arrays, push
 * lists into an Acceptor after a prePush size hint, and trace-log pushes, with a per-class filter
 * that skips classes marked @Auxiliary. CalcOnce is a base for sequences that emit all their
 * output in one pass.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollector;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.jira.structure.util.IntPairIterator;
import com.almworks.jira.structure.util.IntUtils;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.base.Supplier;
import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class Sequences {
  static final int DEFAULT_BUFFER_SIZE = 100;
  static final String LOG_PUSHES_FROM_AUX_SEQUENCES_P = "structure.sjql.logAuxPushes";
  static final String LOG_LARGE_PUSHES_P = "structure.sjql.logLargePushes";

  public static void drainTo(@NotNull Sequence seq, @NotNull IntCollector target) {
    Sequence.Acceptor drainer = new SequenceCollector(target, seq);
    // Each advance may push any number of values into the drainer and returns false once the
    // sequence is done, so the loop needs no body.
    while (seq.advance(drainer)) {
    }
  }

  static Pair<IntArray, IntArray> drain(Sequence seq) {
    IntArray l = new IntArray();
    IntArray r = new IntArray();
    for (IntPairIterator pair : new SequencePairIterator(seq)) {
      l.add(pair.left());
      r.add(pair.right());
    }
    return Pair.of(l, r);
  }

  static void push(Sequence.Acceptor acceptor, IntList list) {
    // An empty list pushes nothing and also skips prePush.
    if (list.isEmpty()) {
      return;
    }
    acceptor.prePush(list.size());
    for (IntIterator ii : list) {
      acceptor.push(ii.value());
    }
  }

  static void push(Sequence.Acceptor acceptor, IntList l, IntList r) {
    // Pairs are formed by position, so lists of unequal length are rejected, with both lists
    // printed in the message.
    if (l.size() != r.size()) {
      throw new IllegalStateException(l.size() + " != " + r.size() + "\n" + IntUtils.append(null, l) + "\n" + IntUtils.append(null, r));
    }
    if (l.isEmpty()) {
      return;
    }
    acceptor.prePush(l.size());
    IntIterator li = l.iterator();
    IntIterator ri = r.iterator();
    while (li.hasNext()) {
      acceptor.push(li.nextValue(), ri.nextValue());
    }
  }

  static void logPrePush(Logger log, Sequence s, int curL) {
    if (log.isTraceEnabled() && shouldLogPushesFrom(s)) {
      log.trace(debugId(s) + " prePush " + curL);
    }
  }

  static void logPush(Logger log, Sequence s, String l) {
    if (log.isTraceEnabled() && shouldLogPushesFrom(s)) {
      log.trace(debugId(s) + " -> " + l);
    }
  }

  static void logLargePush(Logger log, Sequence s, Supplier<String> l) {
    if (!log.isTraceEnabled() || !shouldLogPushesFrom(s)) {
      return;
    }
    // Large pushes need this extra property on top of the trace level and the class filter. The
    // Supplier builds the string only after every check passes.
    if (!"true".equalsIgnoreCase(System.getProperty(LOG_LARGE_PUSHES_P))) {
      return;
    }
    log.trace(debugId(s) + " -> " + l.get());
  }

  static String debugId(Sequence s) {
    return "S" + Util.shortHash(s);
  }

  private static final ThreadLocal<Set<Class<? extends Sequence>>> nonAuxiliarySequenceTypes =
    new ThreadLocal<Set<Class<? extends Sequence>>>() {
      @Override
      protected Set<Class<? extends Sequence>> initialValue() {
        return Sets.newHashSet();
      }
    };

  static boolean shouldLogPushesFrom(Sequence s) {
    if (s == null) {
      return false;
    }
    if ("true".equalsIgnoreCase(System.getProperty(LOG_PUSHES_FROM_AUX_SEQUENCES_P))) {
      return true;
    }
    Class<? extends Sequence> cls = s.getClass();
    Set<Class<? extends Sequence>> nonAuxiliarySeqTypesForThread = nonAuxiliarySequenceTypes.get();
    if (nonAuxiliarySeqTypesForThread.contains(cls)) {
      return true;
    }
    boolean auxiliary;
    try {
      auxiliary = cls.isAnnotationPresent(Auxiliary.class);
    } catch (Exception e) {
      auxiliary = true;
    }
    if (!auxiliary) {
      nonAuxiliarySeqTypesForThread.add(cls);
    }
    return !auxiliary;
  }

  /**
   * The first advance runs calculate, and every advance returns false, so a drain loop such as
   * drainTo stops after one call.
   */
  public abstract static class CalcOnce extends Sequence.BaseSequence {
    private boolean myCalculated;

    @Override
    public final boolean advance(Sequence.Acceptor acceptor) {
      if (!myCalculated) {
        calculate(acceptor);
        // The flag is set only after calculate returns, so if calculate throws, the next advance
        // runs it again.
        myCalculated = true;
      }
      return false;
    }

    protected abstract void calculate(Sequence.Acceptor acceptor);
  }
}
