/*
 * Lets a generator's output be read either as a single received value or as a batch held in a
 * buffer of any type B. The reader calls ensureHasNext, which drives myGenerator.advance() until
 * onValueReceived has been called or the generator stops, and then calls readyForNext to consume
 * one item. Items held in the buffer are handed to BufferUser one index at a time before anything
 * new is generated. BufferHost allocates and clears the buffer. An emptied buffer is kept only
 * through a weak reference, so prepareBuffer can reuse it if it has not been garbage-collected.
 */
package com.almworks.jira.structure.util;

import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GeneratorBuffer<B> {
  private final Generator myGenerator;
  private final BufferHost<B> myBufferHost;
  private final BufferUser<B> myBufferUser;
  private B myBuffer;
  private WeakReference<B> myCachedBuffer;
  private int myBufferIdx = 0;
  private int myBufferSz = 0;
  private boolean myValueReceived;

  public GeneratorBuffer(Generator iterator, BufferHost<B> bufferHost, BufferUser<B> bufferUser) {
    myGenerator = iterator;
    myBufferHost = bufferHost;
    myBufferUser = bufferUser;
  }

  /**
   * Buffered items win. Only when none remain is the generator advanced. If a value is already
   * flagged as received, advance() returns true without calling the generator again, so repeated
   * calls stay idempotent until readyForNext clears the flag.
   */
  public boolean ensureHasNext() {
    return (myBufferIdx < myBufferSz) || advance();
  }

  private boolean advance() {
    while (!myValueReceived && myGenerator.advance());
    return myValueReceived;
  }

  /**
   * A buffered item is pushed to the BufferUser. Otherwise the received value stands as the
   * current one. Either way the flag is reset, so the next ensureHasNext must produce a fresh
   * value.
   */
  public void readyForNext() {
    if (!ensureHasNext())
      throw new NoSuchElementException();
    if (myBufferIdx < myBufferSz) {
      advanceInBuffer();
    }
    myValueReceived = false;
  }

  private void advanceInBuffer() {
    assert myBuffer != null;
    myBufferUser.setFromBuffer(myBuffer, myBufferIdx);
    myBufferIdx++;
    // Once the last index is delivered, the buffer is cleared and demoted to a weak reference,
    // leaving size 0 so ensureHasNext falls back to the generator.
    if (myBufferIdx == myBufferSz) {
      myBufferIdx = 0;
      myBufferSz = 0;
      myBufferHost.clearBuffer(myBuffer);
      myCachedBuffer = new WeakReference<B>(myBuffer);
      myBuffer = null;
    }
  }


  @Nullable
  public B getBuffer() {
    return myBuffer;
  }

  public void onValueReceived() {
    myValueReceived = true;
  }

  public void clearValueReceived() {
    myValueReceived = false;
  }

  public boolean hasValueReceived() {
    return myValueReceived;
  }

  /**
   * A buffer that still holds items grows by the requested amount and is passed back to the host
   * for reuse; otherwise the weakly cached buffer, if still alive, is offered. For example, with
   * size 3 and capacity 2, the host gets the current buffer and capacity 5, and the size becomes 5
   * with the index at 0. A total of zero or less drops the buffer entirely.
   */
  public void prepareBuffer(int capacity) {
    if (myBufferSz > 0) capacity += myBufferSz;
    if (capacity > 0) {
      B cached = myBufferSz > 0 ? myBuffer : (myCachedBuffer == null ? null : myCachedBuffer.get());
      myBuffer = myBufferHost.ensureBufferCapacity(cached, capacity);
      myBufferSz = capacity;
      myBufferIdx = 0;
    } else {
      myBuffer = null;
      myBufferSz = 0;
      myBufferIdx = 0;
    }
  }

  public int getCurrentCapacity() {
    return myBufferSz;
  }


  public static interface BufferUser<T> {
    void setFromBuffer(@NotNull T buffer, int index);
  }

  public static interface BufferHost<T> {
    T ensureBufferCapacity(@Nullable T oldBuffer, int capacity);

    void clearBuffer(@NotNull T buffer);
  }
}
