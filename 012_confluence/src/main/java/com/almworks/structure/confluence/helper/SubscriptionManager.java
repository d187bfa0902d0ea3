/*
 * Creates subscriptions for a callback URL and app link, failing with NoAppLinkException, and
 * lists the active ones in a call that can be interrupted.
 */
package com.almworks.structure.confluence.helper;

import java.net.URI;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface SubscriptionManager {
  Subscription subscribe(URI callbackUrl, String subscriptionAppLinkId, String subscriptionParty,
                         @Nullable Long timeToLiveMillis) throws AppLinkClient.NoAppLinkException;

  List<Subscription> getActiveSubscriptions() throws InterruptedException;
}
