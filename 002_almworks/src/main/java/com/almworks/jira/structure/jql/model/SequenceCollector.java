/*
 * Copies the values a Sequence pushes into one IntCollector, or into two parallel collectors for
 * left and right values, and traces each push when trace logging is on.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntCollector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SequenceCollector extends Sequence.BaseAcceptor {
  private static final Logger log = LoggerFactory.getLogger(SequenceCollector.class);

  private final IntCollector myTargetL;
  private final IntCollector myTargetR;
  private final Sequence mySequence;
  /**
   * Read once at construction, so changing the log level later has no effect on this collector.
   */
  private final boolean myLoggingOn = log.isTraceEnabled();

  public SequenceCollector(IntCollector target, Sequence seq) {
    super(true);
    myTargetL = target;
    myTargetR = null;
    mySequence = seq;
  }

  public SequenceCollector(IntCollector l, IntCollector r, Sequence seq) {
    super(false);
    myTargetL = l;
    myTargetR = r;
    mySequence = seq;
  }

  @Override
  public void prePush(int size) {
    if (myLoggingOn) {
      Sequences.logPrePush(log, mySequence, size);
    }
  }

  @Override
  public void push(int val) {
    if (isSingle()) {
      if (myLoggingOn) {
        Sequences.logPush(log, mySequence, String.valueOf(val));
      }
      myTargetL.add(val);
    } else {
      // In pair mode a single value is stored as the pair (val, val), so both collectors grow by
      // one and stay the same length.
      push(val, val);
    }
  }

  @Override
  public void push(int l, int r) {
    if (isSingle()) {
      // With one target only the left value is kept and r is dropped.
      push(l);
    } else {
      if (myLoggingOn) {
        Sequences.logPush(log, mySequence, "(" + l + ", " + r + ")");
      }
      myTargetL.add(l);
      myTargetR.add(r);
    }
  }
}
