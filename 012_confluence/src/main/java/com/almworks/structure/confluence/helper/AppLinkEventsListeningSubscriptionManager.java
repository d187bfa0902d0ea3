/*
 * Holds the subscriptions of remote applications, at most one per sending application link, and
 * hands them to a consumer that blocks while none exist. subscribe caps the time-to-live at one
 * day and resolves the sender's application link through AppLinkClient. Under mySubscriptionsLock
 * it then replaces any subscription from the same link and wakes a waiting consumer.
 * getActiveSubscriptions removes expired entries, then returns the live list or waits on the lock
 * until something is added. Events for a deleted application link, or a changed link ID, remove
 * that link's subscriptions. The instance registers for these events in its constructor and
 * unregisters in destroy.
 */
package com.almworks.structure.confluence.helper;

import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.event.ApplicationLinkDeletedEvent;
import com.atlassian.applinks.api.event.ApplicationLinksIDChangedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.concurrent.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class AppLinkEventsListeningSubscriptionManager implements SubscriptionManager, DisposableBean {
  private static final Logger log = LoggerFactory.getLogger(AppLinkEventsListeningSubscriptionManager.class);

  /**
   * One day, 86,400,000 ms.
   */
  private static final long MAX_TTL_MILLIS_HARD = TimeUnit.DAYS.toMillis(1);

  /**
   * Copy-on-write, so getActiveSubscriptions and its callers can read the list without the lock.
   * subscribe and the link-event handlers change it only while holding mySubscriptionsLock.
   */
  private final CopyOnWriteArrayList<Subscription> mySubscriptions = new CopyOnWriteArrayList<>();
  /**
   * Serves both as the mutex for per-link replacement and removal and as the monitor that
   * empty-list waiters block on.
   */
  private final Object mySubscriptionsLock = new Object();

  private final AppLinkClient myAppLinkClient;
  private final EventPublisher myEventPublisher;

  public AppLinkEventsListeningSubscriptionManager(AppLinkClient appLinkClient, EventPublisher eventPublisher) {
    myAppLinkClient = appLinkClient;
    myEventPublisher = eventPublisher;
    // Event handlers become active as soon as the constructor runs; destroy is what detaches them.
    myEventPublisher.register(this);
    log.warn("starting");
  }

  @Override
  public String toString() {
    return "Structure subscription manager";
  }

  @Override
  public void destroy() {
    log.warn("{} stopping", this);
    myEventPublisher.unregister(this);
  }

  @Override
  public Subscription subscribe(URI remoteAppBaseUrl, String callbackUrl, String remoteAppLinkId, Long timeToLiveMillis) throws AppLinkClient.NoAppLinkException {
    // A null time-to-live passes through uncapped.
    timeToLiveMillis = checkTimeToLive(timeToLiveMillis);
    // find application link first
    Subscription subscription = createSubscription(remoteAppBaseUrl, callbackUrl, remoteAppLinkId, timeToLiveMillis);

    synchronized (mySubscriptionsLock) {
      // re-subscribing replaces the earlier subscription
      String appLinkId = subscription.getSenderAppLinkId();
      // Duplicates are identified by sending application link ID, not by callback URL, so a new
      // callback from the same link replaces the old one.
      List<Subscription> expunged = removeSubscriptions(appLinkId);
      if (!expunged.isEmpty())
        log.info("Removed duplicate subscriptions: {}", expunged);

      mySubscriptions.add(subscription);
      // notify wakes a single thread blocked in getActiveSubscriptions.
      mySubscriptionsLock.notify();
      log.info("Added subscription {}", callbackUrl);
    }

    return subscription;
  }

  private static Long checkTimeToLive(Long timeToLiveMillis) {
    // Example: a request for two days, 172,800,000 ms, is stored as 86,400,000.
    if (timeToLiveMillis != null && timeToLiveMillis > MAX_TTL_MILLIS_HARD) {
      log.warn("capping too large TTL to {}", MAX_TTL_MILLIS_HARD);
      timeToLiveMillis = MAX_TTL_MILLIS_HARD;
    }
    return timeToLiveMillis;
  }

  private Subscription createSubscription(URI remoteAppBaseUrl, String callbackUrl, String remoteAppLinkId, Long timeToLiveMillis) throws AppLinkClient.NoAppLinkException {
    ReadOnlyApplicationLink link = myAppLinkClient.findLink(remoteAppBaseUrl);
    // The application link ID becomes the key for replacement and for the link-event handlers.
    String senderAppLinkId = link.getId().get();
    String senderAppLinkRpcUri = link.getRpcUrl().toString();
    return new Subscription(senderAppLinkId, senderAppLinkRpcUri, callbackUrl, remoteAppLinkId, timeToLiveMillis);
  }

  @Override
  public List<Subscription> getActiveSubscriptions() throws InterruptedException {
    CopyOnWriteArrayList<Subscription> subscriptions = mySubscriptions;
    // expire old subscriptions
    List<Subscription> expiredSubscriptions = subscriptions.stream().filter(Subscription::isExpired).collect(Collectors.toList());
    if (!expiredSubscriptions.isEmpty()) {
      List<Subscription> expiredSubscriptionsList = new ArrayList<>(expiredSubscriptions); // copy to perform both updates on same list
      subscriptions.removeAll(expiredSubscriptionsList);
      mySubscriptions.removeAll(expiredSubscriptionsList);
    }
    // The shared live list is returned, not a snapshot.
    if (!subscriptions.isEmpty())
      return subscriptions;

    synchronized (mySubscriptionsLock) {
      // The loop re-checks emptiness after each wake-up. An interrupt while waiting surfaces as
      // InterruptedException. Entries returned after waiting are not checked for expiry in this
      // call.
      while (mySubscriptions.isEmpty())
        mySubscriptionsLock.wait();
      return mySubscriptions;
    }
  }

  @EventListener
  public void onApplicationLinkDeleted(ApplicationLinkDeletedEvent event) {
    synchronized (mySubscriptionsLock) {
      // Removes every subscription whose sender is the deleted link.
      List<Subscription> removed = removeSubscriptions(event.getApplicationLink().getId().get());
      if (!removed.isEmpty())
        log.info("app link deleted {}, terminated: {}", event.getApplicationLink(), removed);
    }
  }

  @EventListener
  public void onApplicationLinkIdChanged(ApplicationLinksIDChangedEvent event) {
    synchronized (mySubscriptionsLock) {
      // Subscriptions filed under the old ID are removed, not moved to the new ID.
      List<Subscription> removed = removeSubscriptions(event.getOldApplicationId().get());
      if (!removed.isEmpty())
        log.warn("app link ID changed to {}, terminated: {}", event.getApplicationId().get(), removed);
    }
  }

  @GuardedBy("mySubscriptionsLock")
  @NotNull
  private List<Subscription> removeSubscriptions(String senderAppLinkId) {
    // The caller must already hold the lock; the assert is checked only when assertions are
    // enabled. The removed entries are returned, or an empty list if there were none.
    assert Thread.holdsLock(mySubscriptionsLock);

    List<Subscription> expunged = mySubscriptions.stream()
            .filter(s -> s.getSenderAppLinkId().equals(senderAppLinkId))
            .collect(Collectors.toList());
    mySubscriptions.removeAll(expunged);
    return expunged;
  }
}
