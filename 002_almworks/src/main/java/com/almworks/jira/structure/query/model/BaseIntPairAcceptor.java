/*
 * Lets subclasses read int pairs one at a time from a Sequence that works by pushing them. A
 * subclass reads the current pair through curL and curR and moves on with readyForNext. Each pull
 * makes the sequence advance, and the sequence feeds pairs back through push and prePush. One pair
 * pushed without a prePush is parked in a reused two-slot array, so no buffer is needed for it.
 * More pairs go into a buffer of type B, which GeneratorBuffer manages and IntBufferHost fills and
 * reads.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.jira.structure.util.Generator;
import com.almworks.jira.structure.util.GeneratorBuffer;

import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseIntPairAcceptor<B> extends Sequence.BaseAcceptor {
  private static final Logger log = LoggerFactory.getLogger (BaseIntPairAcceptor.class);

  private final Sequence mySequence;

  private final GeneratorBuffer<B> myGeneratorBuffer;
  private final IntBufferHost<B> myBufferHost;

  /**
   * The current pair; -1 in either slot means there is no current value, so curL and curR first
   * pull the next pair. Real pairs are therefore expected to be non-negative.
   */
  private final int[] myCur = {-1, -1};
  /**
   * Either null or myArrayHolder, holding a pair pushed while no buffer existed. readyForNext
   * consumes it before asking the generator buffer.
   */
  private int[] myNext;

  private final int[] myArrayHolder = new int[2];

  private final boolean myLoggingOn;

  protected BaseIntPairAcceptor(boolean single, Sequence sequence, IntBufferHost<B> bufferHost) {
    super(single);
    mySequence = sequence;
    myBufferHost = bufferHost;
    myGeneratorBuffer = new GeneratorBuffer<B>(new SequenceGenerator(), bufferHost, new GeneratorBuffer.BufferUser<B>() {
      @Override
      public void setFromBuffer(@NotNull B buffer, int bufIdx) {
        myBufferHost.setFromBuffer(buffer, bufIdx, myCur);
      }
    });

    // The trace level is read once here, so later level changes do not affect this acceptor.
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

  private void ensureHasValue() {
    if (myCur[0] < 0 || myCur[1] < 0)
      // there never were any values or a no-value was parked after a real value
      readyForNext();
  }

  protected final boolean ensureHasNext() {
    return myNext != null || myGeneratorBuffer.ensureHasNext();
  }

  protected final void readyForNext() {
    if (!ensureHasNext())
      throw new NoSuchElementException();
    // A parked pair wins. Otherwise myCur is reset to the -1 marker before the generator buffer
    // advances, and the constructor's BufferUser is what copies buffered pairs into myCur.
    if (myNext != null) {
      myCur[0] = myNext[0];
      myCur[1] = myNext[1];
      myGeneratorBuffer.clearValueReceived();
    } else {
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
    // A second push while a pair is already parked forces a buffer to be created, so the parked
    // pair is not overwritten in the shared holder array.
    boolean repeatedPushWithNoPrePush = buffer == null && myNext != null;
    if (bufferFull || repeatedPushWithNoPrePush) {
      prePush(1);
      buffer = myGeneratorBuffer.getBuffer();
    }
    if (buffer != null)
      myBufferHost.pushToBuffer(buffer, left, right);
    else {
      // still no buffer because not prePushed
      myNext = myArrayHolder;
      myNext[0] = left;
      myNext[1] = right;
    }
    myGeneratorBuffer.onValueReceived();
    if (myLoggingOn)
      Sequences.logPush(log, mySequence, debugElement(left, right));
  }

  protected abstract String debugElement(int left, int right);

  @Override
  public void prePush(int n) {
    // One expected value with nothing received yet allocates no buffer, which lets push park that
    // value in myNext instead.
    if (n > 1 || myGeneratorBuffer.hasValueReceived())
      myGeneratorBuffer.prepareBuffer(n);
    if (myLoggingOn)
      Sequences.logPrePush(log, mySequence, n);
  }

  protected interface IntBufferHost<B> extends GeneratorBuffer.BufferHost<B> {
    void pushToBuffer(@NotNull B buffer, int i, int j);

    void setFromBuffer(@NotNull B buffer, int idx, int[] pair);

    int size(@NotNull B buffer);
  }

  private class SequenceGenerator implements Generator {
    @Override
    public boolean advance() {
      return mySequence.advance(BaseIntPairAcceptor.this);
    }
  }
}
