/*
 * Acceptor that drains a Sequence into one IntCollector, keeping left values only, or into two
 * parallel collectors for left and right values, tracing each push when trace logging is on.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntCollector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SequenceCollector extends Sequence.BaseAcceptor {
  private static final Logger log = LoggerFactory.getLogger(SequenceCollector.class);

  private final IntCollector myTargetL;
  private final IntCollector myTargetR;
  private final Sequence mySequence;
  /**
   * Read once at construction, so later changes to the log level don't affect this collector.
   */
  private final boolean myLoggingOn = log.isTraceEnabled();

  public SequenceCollector(IntCollector target, Sequence sequence) {
    super(true);
    myTargetL = target;
    // Not used in single mode, where every pair is reduced to its left value first.
    myTargetR = null;
    mySequence = sequence;
  }

  public SequenceCollector(IntCollector targetL, IntCollector targetR, Sequence sequence) {
    super(false);
    myTargetL = targetL;
    myTargetR = targetR;
    mySequence = sequence;
  }

  @Override
  public void prePush(int n) {
    if (myLoggingOn) Sequences.logPrePush(log, mySequence, n);
  }

  public void push(int element) {
    if (isSingle()) {
      if (myLoggingOn) Sequences.logPush(log, mySequence, String.valueOf(element));
      myTargetL.add(element);
    } else
      push(element, element);
  }

  public void push(int left, int right) {
    // e.g. push(3, 7) adds 3 in single mode, and 3 and 7 to the two targets in pair mode.
    if (isSingle())
      push(left);
    else {
      if (myLoggingOn) Sequences.logPush(log, mySequence, "(" + left + ", " + right + ")");
      myTargetL.add(left);
      myTargetR.add(right);
    }
  }
}
