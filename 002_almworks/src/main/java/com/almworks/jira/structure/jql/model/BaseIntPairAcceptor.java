/*
 * Pulls pairs of ints out of a Sequence and exposes them one at a time as a current left/right
 * value. The Sequence produces values by calling push on this acceptor from inside advance, which
 * the inner generator triggers through the GeneratorBuffer. Pushed pairs go into a buffer supplied
 * by the IntBufferHost, or into a single spare slot when no buffer is prepared. Subclasses read
 * the current pair with curL and curR, which advance lazily, and move on with readyForNext.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.jira.structure.util.Generator;
import com.almworks.jira.structure.util.GeneratorBuffer;

import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseIntPairAcceptor<B> extends Sequence.BaseAcceptor {

  private static final Logger log = LoggerFactory.getLogger(BaseIntPairAcceptor.class);

  private final Sequence mySequence;
  private final GeneratorBuffer<B> myGeneratorBuffer;
  private final IntBufferHost<B> myBufferHost;
  // negative components mean there is no current value
  private final int[] myCur = {-1, -1};
  private int[] myNext; // a value received while no buffer was prepared
  /**
   * Backing storage reused for myNext, so a push without a buffer allocates nothing; it holds at
   * most one pending pair.
   */
  private final int[] myArrayHolder = new int[2];
  /**
   * Read once here, so a later change of log level does not affect this acceptor.
   */
  private final boolean myLoggingOn;


  protected BaseIntPairAcceptor(boolean single, Sequence sequence, IntBufferHost<B> bufferHost) {
    super(single);
    mySequence = sequence;
    myBufferHost = bufferHost;
    myGeneratorBuffer = new GeneratorBuffer<B>(new SequenceGenerator(), bufferHost, new GeneratorBuffer.BufferUser<B>() {
      @Override
      public void setFromBuffer(@NotNull B buffer, int bufIdx) {
        // The host copies the pair at bufIdx into myCur, which is how a buffered value becomes
        // current.
        myBufferHost.setFromBuffer(buffer, bufIdx, myCur);
      }
    });
    myLoggingOn = log.isTraceEnabled();
  }

  protected final int curL() {
    ensureHasValue();
    return myCur[0];
  }

  protected final int curR() {
    ensureHasValue();
    return myCur[1];
  }

  /**
   * Advances when either component is negative; throws NoSuchElementException if the sequence has
   * nothing more.
   */
  private void ensureHasValue() {
    if (myCur[0] < 0 || myCur[1] < 0)
      readyForNext();
  }

  protected final boolean ensureHasNext() {
    return myNext != null || myGeneratorBuffer.ensureHasNext();
  }

  protected final void readyForNext() {
    if (!ensureHasNext()) throw new NoSuchElementException();
    // A pair waiting in myNext was pushed before any buffer existed, so it becomes current before
    // anything buffered.
    if (myNext != null) {
      myCur[0] = myNext[0];
      myCur[1] = myNext[1];
      myGeneratorBuffer.clearValueReceived();
    } else {
      // Cleared before delegating, so unless setFromBuffer fills myCur, the next curL or curR read
      // advances again.
      myCur[0] = -1;
      myCur[1] = -1;
      myGeneratorBuffer.readyForNext();
    }
    myNext = null;
  }

  @Override
  public void push(int left, int right) {
    B buffer = myGeneratorBuffer.getBuffer();
    boolean bufferFull = buffer != null && myBufferHost.size(buffer) == myGeneratorBuffer.getCurrentCapacity();
    boolean repeatedPushWithNoPrePush = buffer == null && myNext != null;
    // A buffer is requested when the current one is at capacity, or when a second pair arrives
    // while the spare slot is still taken.
    if (bufferFull || repeatedPushWithNoPrePush) {
      prePush(1);
      buffer = myGeneratorBuffer.getBuffer();
    }
    if (buffer != null) {
      myBufferHost.pushToBuffer(buffer, left, right);
    } else {
      myNext = myArrayHolder;
      myNext[0] = left;
      myNext[1] = right;
    }
    myGeneratorBuffer.onValueReceived();
    if (myLoggingOn) Sequences.logPush(log, mySequence, debugElement(left, right));
  }

  protected abstract String debugElement(int left, int right);

  @Override
  public void prePush(int n) {
    // For a single value, no buffer is set up unless one was already received, so that value can
    // land in myNext.
    if (n > 1 || myGeneratorBuffer.hasValueReceived())
      myGeneratorBuffer.prepareBuffer(n);
    if (myLoggingOn) Sequences.logPrePush(log, mySequence, n);
  }

  protected interface IntBufferHost<B> extends GeneratorBuffer.BufferHost<B> {
    void pushToBuffer(@NotNull B buffer, int left, int right);
    void setFromBuffer(@NotNull B buffer, int bufIdx, int[] cur);
    int size(@NotNull B buffer);
  }

  private class SequenceGenerator implements Generator {
    @Override
    public boolean advance() {
      return mySequence.advance(BaseIntPairAcceptor.this);
    }
  }
}
