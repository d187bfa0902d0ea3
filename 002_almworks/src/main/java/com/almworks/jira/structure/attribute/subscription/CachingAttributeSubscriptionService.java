/*
 * Keeps user attribute subscriptions in a local cache that has a size limit and is keyed by
 * sequential ids. The cache loader is the only place a subscription object is created.
 * createSubscription, under myLock, takes the next id, marks it as the id being created and asks
 * the cache for it. The loader builds a subscription only for that marked id and throws
 * LoadMismatchException for any other key, so looking up an unknown id never creates an entry.
 * Entries that leave the cache are deactivated through the removal listener, whether
 * dropSubscription removed them or the cache did.
 */
package com.almworks.jira.structure.attribute.subscription;

import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscription;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionService;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachingAttributeSubscriptionService implements AttributeSubscriptionService {
  private static final Logger logger = LoggerFactory.getLogger(CachingAttributeSubscriptionService.class);
  /**
   * Default 10000. It is the maximum cache size; past it the cache evicts entries, and the removal
   * listener deactivates them.
   */
  private final int myMaxSubscriptionsCount = DarkFeatures.getInteger("structure.attribute.maxSubscriptionCount", 10000);
  private final Cache<Long, UserAttributeSubscription> mySubscriptions;
  private final StructureJobManager myJobManager;
  private final StructureAttributeService myAttributeService;
  private final Object myLock = new Object();
  /**
   * Non-null only inside createSubscription's locked block, while the cache get runs; the loader
   * compares each requested key against it.
   */
  private Long myIdOfSubscriptionBeingCreated;
  /**
   * Only incremented under myLock and starts at 0, so the first id handed out is 1.
   */
  private long myLastSubscriptionId = 0;

  public CachingAttributeSubscriptionService(SyncToolsFactory syncTools, StructureJobManager jobManager,
    StructureAttributeService attributeService)
  {
    myJobManager = jobManager;
    myAttributeService = attributeService;
    LocalCacheSettings<Long, UserAttributeSubscription> settings =
      LocalCacheSettings.fromCommon(
        CommonCacheSettings.slowlyExpiring("attribute.subscriptions").maximumSize(myMaxSubscriptionsCount));
    settings.removalListener(this::processCacheRemoval);

    mySubscriptions = syncTools.getLocalCache("attribute.subscriptions", settings,
      key -> createSubscriptionObject(key));
  }

  private UserAttributeSubscription createSubscriptionObject(Long key) throws LoadMismatchException {
    // Objects.equals also covers the null marker, so every lookup made while no creation is in
    // progress fails here instead of making a subscription.
    if (!Objects.equals(key, myIdOfSubscriptionBeingCreated)) {
      throw new LoadMismatchException("subscription " + key + " does not exist");
    }
    return new UserAttributeSubscription(key, myJobManager, myAttributeService);
  }

  @NotNull
  @Override
  public AttributeSubscription createSubscription() {
    AttributeSubscription subscription;
    synchronized (myLock) {
      long subId = ++myLastSubscriptionId;
      try {
        myIdOfSubscriptionBeingCreated = subId;
        // The id is new, so this get goes through createSubscriptionObject and caches the result.
        subscription = mySubscriptions.get(subId);
      } catch (Cache.LoadException e) {
        logger.error("cannot create subscription", e.getCause());
        throw new StructureRuntimeException("subscription system could not create a subscription");
      } finally {
        // The marker is cleared even when loading fails. Once this id leaves the cache, a later
        // lookup cannot recreate it.
        myIdOfSubscriptionBeingCreated = null;
      }
    }
    return subscription;
  }

  @NotNull
  @Override
  public AttributeSubscription getSubscription(@Nullable Long subscriptionId) throws StructureException {
    if (subscriptionId == null) {
      throw createMissingSubscriptionException(subscriptionId);
    }
    return getSubscription0(subscriptionId);
  }

  @Override
  public void dropSubscription(@Nullable Long subscriptionId) throws StructureException {
    if (subscriptionId == null) {
      throw createMissingSubscriptionException(subscriptionId);
    }
    // Runs first so that a missing or inaccessible id throws before anything is invalidated.
    UserAttributeSubscription subscription = getSubscription0(subscriptionId);
    mySubscriptions.invalidate(subscriptionId);
    subscription.deactivate();
  }

  private void processCacheRemoval(LocalCacheSettings.RemoveEvent<Long, UserAttributeSubscription> removal) {
    final UserAttributeSubscription value = removal.getValue();
    if (value != null) {
      value.deactivate();
    }
  }

  private UserAttributeSubscription getSubscription0(long subscriptionId) throws StructureException {
    UserAttributeSubscription subscription = null;
    try {
      subscription = mySubscriptions.get(subscriptionId);
    } catch (Cache.LoadException e) {
      // A mismatch is the normal result for an unknown or evicted id, so it is not logged. Any
      // other cause is logged as a warning. Both cases end in the same missing-subscription error.
      if (!(e.getCause() instanceof LoadMismatchException)) {
        logger.warn("suspicious exception thrown when retrieving subscription " + subscriptionId, e.getCause());
      }
    }
    if (subscription == null) {
      throw createMissingSubscriptionException(subscriptionId);
    }
    // Access is checked on every lookup, after the cache has returned the subscription.
    subscription.checkAccess();
    return subscription;
  }

  static StructureException createMissingSubscriptionException(Long subscriptionId) {
    return StructureErrors.SUBSCRIPTION_NOT_EXISTS_OR_NOT_ACCESSIBLE
      .withMessage("subscription " + subscriptionId + " does not exist");
  }

  /**
   * Used only as a signal that a key was not created here.
   */
  private static final class LoadMismatchException extends Exception {
    public LoadMismatchException(String message) {
      super(message);
    }

    /**
     * Returning this without recording a stack keeps the exception cheap, since one is thrown on
     * every lookup of an unknown id.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
  }

}
