/*
 * Queues recorded notifications and sends them in batches on one background thread, at most once
 * per minimal send interval. Every queued item reports the same delay, the time left until
 * myNextSend. The DelayQueue therefore releases nothing until that moment and then releases
 * everything in arrival order. Each send round fetches the active subscriptions, waits for a first
 * notification, lingers briefly for more and drains the rest. It hands the batch to
 * NotificationSender, then pushes myNextSend forward. Spring starts the task in afterPropertiesSet
 * and stops it in destroy by interrupting the thread.
 */
package com.almworks.structure.confluence.helper;

import com.almworks.structure.confluence.helper.util.OneElementQueue;

import io.atlassian.util.concurrent.ThreadFactories;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ThrottledNotificationService implements NotificationTracker, DisposableBean, InitializingBean {
  private static final Logger log = LoggerFactory.getLogger(ThrottledNotificationService.class);

  /**
   * Defaults: 500 ms between sends, one million queued notifications, a 100 ms accumulation wait
   * and 30 s between backlog retries. Each is read from a system property, the times in
   * milliseconds converted to nanoseconds.
   */
  private final long myMinimalSendInterval = TimeUnit.MILLISECONDS.toNanos(Long.getLong("structure.notifications.minimalSendInterval", 500L));

  private final int myMaxNotificationQueueSize = Integer.getInteger("structure.notification.maxNotificationQueueSize", 1000 * 1000);

  private final long myNotificationAccumulationInterval = TimeUnit.MILLISECONDS.toNanos(Long.getLong("structure.notifications.accumulationInterval", 100L));

  private final long myResendPendingNotificationsInterval = TimeUnit.MILLISECONDS.toNanos(Long.getLong("structure.notifications.resendPendingNotificationsInterval", 30L * 1000L));


  private final DelayQueue<ThrottledNotification> myNotificationsQueue = new DelayQueue<ThrottledNotification>();
  /**
   * Earliest nanoTime at which the next batch may be taken; it starts at construction time, so the
   * first notification is released at once.
   */
  private final AtomicLong myNextSend = new AtomicLong(System.nanoTime());
  /**
   * Source of the arrival sequence numbers that keep the queue first in, first out.
   */
  private final AtomicInteger myNotificationsCount = new AtomicInteger(0);
  private final SubscriptionManager mySubscriptionManager;

  /**
   * Runs one send round; an interrupt, such as the one destroy causes, ends it with a warning
   * instead of propagating.
   */
  private final Runnable mySendTask = () -> {
    try {
      send();
    } catch (InterruptedException e) {
      log.warn("sending notifications thread was interrupted, stopping");
    }
  };

  /*
   * Send tasks are serialized by a single thread executor;
   * tasks that cannot be queued are silently discarded.
   */
  private final ExecutorService mySendTaskExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new OneElementQueue(() -> mySendTask), ThreadFactories.namedThreadFactory("structure-notification-sender"), new ThreadPoolExecutor.DiscardPolicy());
  private final NotificationSender myNotificationSender;

  public ThrottledNotificationService(SubscriptionManager subscriptionManager, NotificationSender notificationSender) {
    mySubscriptionManager = subscriptionManager;
    myNotificationSender = notificationSender;
    log.warn("starting");
  }

  public String toString() {
    return "Structure notification service";
  }

  public void afterPropertiesSet() {
    log.warn("{} starting send task", this);
    mySendTaskExecutor.submit(mySendTask);
  }

  public void destroy() throws Exception {
    log.warn("{} shutting down", this);
    mySendTaskExecutor.shutdownNow();
    // Waits up to twice the send interval, 1 second with the default 500 ms, for the interrupted
    // thread to finish.
    mySendTaskExecutor.awaitTermination(2L * myMinimalSendInterval, TimeUnit.NANOSECONDS);
  }

  @Override
  public void record(Notification notification) {
    add(notification);
  }

  private void add(Notification notification) {
    myNotificationsQueue.add(new ThrottledNotification(notification));
    log.debug("n +{}", notification);
    // The overflow check runs after the insert; with the default limit, the 1,000,001st
    // notification makes nExtraEvents 1.
    int nExtraEvents = myNotificationsQueue.size() - myMaxNotificationQueueSize;
    if (nExtraEvents > 0) {
      log.error("Dropping {} notifications: notification queue size exceeded {}", nExtraEvents, (myMaxNotificationQueueSize));
      while (nExtraEvents-- > 0) {
        // peek returns the head even before its delay expires; that is the oldest notification by
        // sequence number, so the oldest ones are dropped.
        ThrottledNotification o = myNotificationsQueue.peek();
        if (o == null) return;
        myNotificationsQueue.remove(o);
      }
      return;
    }
  }

  private void send() throws InterruptedException {
    log.debug("send {}. waiting for subscriptions", myNextSend);
    // Subscriptions are fetched before waiting, so ones added during the wait are only seen in the
    // next round.
    List<Subscription> subscriptions = mySubscriptionManager.getActiveSubscriptions();
    log.debug("subscriptions {}. waiting for notifications", subscriptions);
    ThrottledNotification tn1 = waitForNotifications(subscriptions);
    List<ThrottledNotification> buffer = Collections.emptyList();
    // A null tn1 means the retry timeout passed with nothing new; the empty batch still lets
    // NotificationSender resend its backlog.
    if (tn1 != null) {
      ThrottledNotification tn2 = accumulateNotifications();
      // Sized for the taken items plus everything now queued. drainTo moves only items whose delay
      // has passed, which after tn1 is all of them, because myNextSend is not reset until the send
      // finishes.
      buffer = new ArrayList<ThrottledNotification>(1 + (tn2 == null ? 0 : 1) + myNotificationsQueue.size());
      buffer.add(tn1);
      if (tn2 != null) {
        buffer.add(tn2);
      }
      myNotificationsQueue.drainTo(buffer);
    }
    Collection<Notification> notifications = buffer.stream()
            .map(ThrottledNotification::getNotification)
            .collect(Collectors.toList());
    log.debug("sending {}", notifications);
    myNotificationSender.send(subscriptions, notifications);
    // Set only after the send returns, so the next batch waits at least the minimal interval from
    // the end of this one, for example 500 ms after the last post.
    myNextSend.set(System.nanoTime() + myMinimalSendInterval);
  }

  @Nullable
  private ThrottledNotification waitForNotifications(List<Subscription> subscriptions) throws InterruptedException {
    // With a backlog, the wait is capped at the retry interval, so failed deliveries are retried
    // even if nothing new arrives; otherwise it blocks until a notification is released.
    if (myNotificationSender.hasPendingNotifications(subscriptions)) {
      return myNotificationsQueue.poll(myResendPendingNotificationsInterval, TimeUnit.NANOSECONDS);
    }
    return myNotificationsQueue.take();
  }

  private ThrottledNotification accumulateNotifications() throws InterruptedException {
    // Gives other notifications up to 100 ms by default to arrive after the first; it returns at
    // once if one is already available.
    return myNotificationsQueue.poll(myNotificationAccumulationInterval, TimeUnit.NANOSECONDS);
  }

  private class ThrottledNotification implements Delayed {
    private final Notification myNotification;
    /**
     * Assigned in construction order from the shared counter, which gives a FIFO order among
     * equally delayed items.
     */
    private final long myInstanceId = myNotificationsCount.getAndIncrement();

    public ThrottledNotification(Notification notification) {
      myNotification = notification;
    }

    public Notification getNotification() {
      return myNotification;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      // Every item returns the same value at a given moment, so release is governed solely by
      // myNextSend.
      return unit.convert(myNextSend.get() - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
      // Casts without a check, so only ThrottledNotification instances may share the queue.
      return Long.compare(myInstanceId, ((ThrottledNotification) o).myInstanceId);
    }
  }
}
