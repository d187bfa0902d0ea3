/*
 * Delivers change notifications to subscribers over application links and keeps a per-subscription
 * backlog of the ones that could not be delivered. Each send call folds the new notifications into
 * one RestNotification. For each subscription it then merges in that subscription's backlog, fills
 * in the app link ids and posts the result anonymously through the sender's app link.
 * SuccessHandler turns the HTTP response into true or false. A delivery that returns false carries
 * all of that subscription's notifications into the next call, whose new map replaces the backlog
 * as a whole. The backlog and the cached ObjectMapper are plain fields, so calls must come from
 * one thread at a time.
 */
package com.almworks.structure.confluence.helper;

import com.almworks.structure.confluence.helper.rest.data.RestNotification;
import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.applinks.api.auth.Anonymous;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class NotificationSender {
  /**
   * Shared response handler; it keeps no state, so one instance serves every post.
   */
  public static final SuccessHandler SUCCESS_HANDLER = new SuccessHandler();
  private static final Logger log = LoggerFactory.getLogger(NotificationSender.class);
  private ObjectMapper myObjectMapper;
  private final ReadOnlyApplicationLinkService myAppLinkService;
  /**
   * Notifications still owed to each subscription, keyed by Subscription equality, which compares
   * only the sender app link id; the whole map is replaced at the end of every send call.
   */
  private Map<Subscription, List<Notification>> myPendingNotifications = Collections.emptyMap();

  public NotificationSender(ReadOnlyApplicationLinkService appLinkService) {
    myAppLinkService = appLinkService;
  }

  /**
   * True if any given subscription has a backlog; the throttled service uses this to choose
   * between waiting indefinitely and waking up to retry.
   */
  public boolean hasPendingNotifications(Collection<Subscription> subscriptions) {
    return myPendingNotifications.keySet().stream().anyMatch(subscriptions::contains);
  }

  public void send(Collection<Subscription> subscriptions, Collection<Notification> notifications) {
    if (subscriptions.isEmpty()) return;
    // With nothing new and no backlog for anyone there is nothing to post; a non-empty backlog
    // still goes through even when notifications is empty.
    if (notifications.isEmpty() && myPendingNotifications.isEmpty()) return;
    // Built once and shared by all subscriptions; merging a backlog produces a fresh object, and
    // the app link ids are overwritten for each subscription before its post.
    RestNotification restNotification = builder(notifications).build();
    Map<Subscription, List<Notification>> newPendingNotifications = new LinkedHashMap<Subscription, List<Notification>>();
    for (Subscription subscription : subscriptions) {
      // An interrupt stops the loop; subscriptions not yet visited get no entry in the new map, so
      // their backlog is dropped when that map replaces the old one.
      if (Thread.currentThread().isInterrupted()) break;
      List<Notification> pendingForSubscription = myPendingNotifications.get(subscription);
      boolean done = send(subscription, restNotification, pendingForSubscription);
      if (!done) { // all new notifications and pending ones should be resent
        if (pendingForSubscription == null) {
          pendingForSubscription = new ArrayList<Notification>();
        }
        // The old backlog list is reused and the new notifications are appended, so older ones
        // stay first; for example 2 pending plus 3 new gives a 5-element list.
        pendingForSubscription.addAll(notifications);
        newPendingNotifications.put(subscription, pendingForSubscription);
      }
    }
    // Subscriptions that were delivered successfully, or were not passed to this call, have no
    // entry afterwards.
    myPendingNotifications = newPendingNotifications;
  }

  /**
   * A ResponseException returns false, so the notifications are retried on a later call.
   */
  private boolean send(Subscription subscription, RestNotification restNotification, List<Notification> pendingForSubscription) {
    try {
      if (log.isDebugEnabled()) {
        logSend(subscription, restNotification, pendingForSubscription);
      }
      return send0(subscription, restNotification, pendingForSubscription);
    } catch (ResponseException e) {
      log.warn("Cannot send notification to " + subscription, e);
      return false;
    } catch (Exception | LinkageError e) {
      // any other failure marks the notifications as sent, so they are not retried
      log.warn("Cannot send notification to " + subscription, e);
      return true;
    }
  }

  private void logSend(Subscription subscription, RestNotification restNotification, List<Notification> pendingForSubscription) {
    String rString;
    // Created lazily, only when debug logging needs the JSON form.
    if (myObjectMapper == null) {
      myObjectMapper = new ObjectMapper();
    }
    try {
      rString = myObjectMapper.writeValueAsString(restNotification);
    } catch (IOException e) {
      rString = "<cannot stringify>";
    }
    log.debug("sending to " + subscription + ": " + rString + " pending=" + pendingForSubscription);
  }

  /**
   * Returns true when the notifications are finished with, whether posted, empty or undeliverable
   * for lack of an app link, and false when they must stay pending.
   */
  private boolean send0(Subscription subscription, RestNotification restNotification, List<Notification> pendingNotifications) throws CredentialsRequiredException, ResponseException {
    if (subscription.isExpired()) return false; // keep pending
    if (pendingNotifications != null && !pendingNotifications.isEmpty()) {
      // Backlog values go in first and the new ones are merged after them, so the result holds
      // both without duplicates.
      restNotification = builder(pendingNotifications).mergeValues(restNotification).build();
    }
    // Every field of an empty result is null because build() turns empty collections into null.
    if (isEmpty(restNotification)) {
      log.debug("empty notification for {}, not sending", subscription);
      return true;
    }
    restNotification.senderAppLinkId = subscription.getSenderAppLinkId();
    restNotification.receiverAppLinkId = subscription.getReceiverAppLinkId();
    // The link is looked up by the sender app link id; a missing link drops the notifications
    // rather than keeping them for a retry.
    ReadOnlyApplicationLink link = myAppLinkService.getApplicationLink(new ApplicationId(subscription.getSenderAppLinkId()));
    if (link == null) {
      log.warn("cannot send notification to {}: no outgoing app link", subscription);
      return true;
    }
    return post(link, subscription.getCallbackUrl(), restNotification);
  }

  private static boolean isEmpty(RestNotification restNotification) {
    return restNotification.pagesChanged == null && restNotification.pagesVisibilityChanged == null &&
      restNotification.spacesChanged == null && restNotification.spacesVisibilityChanged == null &&
      restNotification.usersChanged == null && !restNotification.isAllVisibilitiesChanged &&
      !restNotification.isAllSpacesChanged;
  }

  private static RestNotificationBuilder builder(Collection<Notification> notifications) {
    RestNotificationBuilder builder = new RestNotificationBuilder(notifications.size());
    for(Notification notification : notifications) {
      notification.addTo(builder);
    }
    return builder;
  }

  private static boolean post(ReadOnlyApplicationLink link, String url, Object entity)
          throws CredentialsRequiredException, ResponseException {
    // A null handler result counts as failure, the same as false.
    return Boolean.TRUE.equals(AppLinkClient.post(link, url, entity, SUCCESS_HANDLER, Anonymous.class));
  }

  public static class SuccessHandler implements ApplicationLinkResponseHandler<Boolean> {

    @Override
    public Boolean credentialsRequired(Response response) throws ResponseException {
      // Returning false keeps the notifications pending, since anonymous auth was requested and no
      // credentials can be supplied.
      log.warn("Credentials required despite {} auth provider requested: {} {}", Anonymous.class.getSimpleName(), response.getStatusCode(), response.getStatusText());
      return false;
    }

    @Override
    public Boolean handle(Response response) throws ResponseException {
      log.debug("response {} {}", response.getStatusCode(), response.getStatusText());
      // Any non-successful status makes send0 return false, so the notifications are resent later.
      return response.isSuccessful();
    }
  }
}
