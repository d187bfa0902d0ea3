/*
 * Holds one subscriber's callback URL, app link ids and expiry time. The expiry is stored twice:
 * on the monotonic nanoTime scale for isExpired, and on the wall-clock millisecond scale for
 * getExpirationMillis. Equality and hashing use only the sender app link id, so
 * NotificationSender's backlog map treats a renewed subscription from the same sender as the same
 * key.
 */
package com.almworks.structure.confluence.helper;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Subscription {
  /**
   * Default lifetime in nanoseconds, taken from the system property structure.subscription.TTL,
   * else 15 minutes (900,000,000,000 ns); it is read anew for each instance.
   */
  private final long myDefaultTimeToLiveNs = Long.getLong("structure.subscription.TTL", TimeUnit.MINUTES.toNanos(15));

  private final long myExpirationNanos;

  // in currentTimeMillis() scale
  private final long myExpirationMillis;
  private final String mySenderAppLinkId;
  private final String mySenderAppLinkRpcUri;
  private final String myCallbackUrl;
  private final String myReceiverAppLinkId;

  public Subscription(@NotNull String senderAppLinkId, @NotNull String senderAppLinkRpcUri, @NotNull String callbackUrl, @NotNull String receiverAppLinkId, @Nullable Long timeToLiveMillis) {
    // With a null TTL both expiries use the default; for 15 minutes the millisecond expiry adds
    // 900,000 ms.
    myExpirationNanos = System.nanoTime() + (timeToLiveMillis == null ? myDefaultTimeToLiveNs : TimeUnit.MILLISECONDS.toNanos(timeToLiveMillis));
    myExpirationMillis = System.currentTimeMillis() + (timeToLiveMillis == null ? TimeUnit.NANOSECONDS.toMillis(myDefaultTimeToLiveNs) : timeToLiveMillis);
    mySenderAppLinkId = senderAppLinkId;
    mySenderAppLinkRpcUri = senderAppLinkRpcUri;
    myCallbackUrl = callbackUrl;
    myReceiverAppLinkId = receiverAppLinkId;
  }

  public long getExpirationMillis() {
    return myExpirationMillis;
  }

  public boolean isExpired() {
    // Compares by difference rather than directly, so the check stays correct if nanoTime values
    // wrap past Long.MAX_VALUE; the subscription also counts as expired at the exact expiry
    // instant.
    return System.nanoTime() - myExpirationNanos >= 0L;
  }

  @NotNull
  public String getSenderAppLinkId() {
    return mySenderAppLinkId;
  }

  public String getSenderAppLinkRpcUri() {
    return mySenderAppLinkRpcUri;
  }

  @NotNull
  public String getReceiverAppLinkId() {
    return myReceiverAppLinkId;
  }

  @NotNull
  public String getCallbackUrl() {
    return myCallbackUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Subscription that = (Subscription) o;
    // Only the sender app link id takes part; callback URL, receiver and expiry are ignored.
    return Objects.equals(mySenderAppLinkId, that.mySenderAppLinkId);

  }

  @Override
  public int hashCode() {
    return Objects.hash(mySenderAppLinkId);
  }

  @Override
  public String toString() {
    return "Subscription@" + Integer.toHexString(System.identityHashCode(this)) + "{" +
      "myExpirationNanos=" + myExpirationNanos +
      ", myExpirationMillis=" + myExpirationMillis +
      ", mySenderAppLinkId='" + mySenderAppLinkId + '\'' +
      ", mySenderAppLinkRpcUri='" + mySenderAppLinkRpcUri + '\'' +
      ", myCallbackUrl='" + myCallbackUrl + '\'' +
      ", myReceiverAppLinkId='" + myReceiverAppLinkId + '\'' +
      '}';
  }
}
