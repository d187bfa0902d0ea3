/*
 * Keeps one attribute subscription in step with a structure's rows, forest spec and attribute
 * list, and hands out only the attribute changes newer than the last update it returned. The
 * constructor creates a subscription and records its id. init fills in rows, structure and specs
 * and pushes them into it; init must run before getUpdate, which reads the spec list that init
 * sets. getUpdate polls an asynchronous load, starting a new one only once the previous has
 * completed, then asks the subscription for changes since the stored attribute version. Each
 * access goes through getSubscription, which rebuilds a lost subscription from the stored state.
 */
package com.almworks.structure.gantt.attributes;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscription;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionService;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionUpdate;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.forest.GanttAttributeUpdate;
import com.almworks.structure.gantt.forest.GanttUpdateUtilKt;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class which tracks attribute changes of a structure through an attribute subscription.
 */
public class AttributeChangeTracker {
  private static final Logger logger = LoggerFactory.getLogger(AttributeChangeTracker.class);
  private final AttributeSubscriptionService myAttributeSubscriptionService;
  /**
   * Version of attribute values already delivered to the caller; getUpdate asks for changes since
   * it and then advances it.
   */
  private DataVersion myAttributeVersion;
  /**
   * Version of the forest whose rows are subscribed; updateTrackedRows resubscribes only to a
   * strictly newer forest.
   */
  private DataVersion myForestVersion;
  /**
   * Pending load of values; null before the first load and after a failure, which tells getUpdate
   * to start a new one.
   */
  private CompletableFuture<DataVersion> myAttributeLoadingFuture;
  private LongList myRows;
  private List<AttributeSpec<?>> myAttributeSpecs;
  private long myStructureId;
  private long mySubscriptionId;

  public AttributeChangeTracker(AttributeSubscriptionService attributeSubscriptionService) {
    myAttributeSubscriptionService = attributeSubscriptionService;
    final AttributeSubscription subscription = attributeSubscriptionService.createSubscription();
    mySubscriptionId = subscription.getSubscriptionId();
    myAttributeVersion = subscription.getCurrentVersion();
  }

  /**
   * Initializes this AttributeChangeTracker with a specific structure.
   *
   * @param structureId       id of the structure being tracked
   * @param forest            forest of the structure
   * @param attributeSpecs    specs of the attributes to track
   */
  public void init(long structureId, VersionedForest forest, List<AttributeSpec<?>> attributeSpecs) {
    myRows = forest.getForest().getRows();
    myAttributeSpecs = attributeSpecs;
    myStructureId = structureId;
    myForestVersion = forest.getVersion();
    // getSubscription may itself recreate and populate a subscription; updateSubscription then
    // applies the new state and resets the attribute version to the subscription's current one.
    updateSubscription(getSubscription());
  }

  /**
   * @return {@link GanttAttributeUpdate} describing the attributes changed since the last returned update,
   * or an empty update if no newer values have been loaded yet.
   */
  @NotNull
  public GanttAttributeUpdate getUpdate() {
    // With no attributes nothing is loaded, so no load is started and an empty update is returned.
    if (myAttributeSpecs.isEmpty())
      return GanttUpdateUtilKt.toGanttAttributeUpdate((AttributeSubscriptionUpdate) null);

    DataVersion result = null;

    AttributeSubscription subscription = getSubscription();

    if (subscription != null) {
      try {
        if (myAttributeLoadingFuture != null) {
          // getNow(null) does not block, so the result stays null while the load is still running.
          result = myAttributeLoadingFuture.getNow(null);
        }

        // start a new loading once the previous one has finished
        if (result != null || myAttributeLoadingFuture == null) {
          myAttributeLoadingFuture = subscription.loadValues();
        }
      } catch (Exception e) {
        // getNow throws if the load completed exceptionally; clearing the future lets the next
        // call start a fresh load.
        logger.warn("Failed to load attribute changes for Gantt. Structure id: {}.", myStructureId, e);
        myAttributeLoadingFuture = null;
      }

      // Only a loaded version strictly newer than the delivered one gives an update: with 5
      // delivered, a load at 5 yields an empty update, while one at 7 yields the changes since 5
      // and stores the update's version.
      if (result != null && result.getVersion() > myAttributeVersion.getVersion()) {
        AttributeSubscriptionUpdate update = subscription.getUpdate(myAttributeVersion);
        myAttributeVersion = update.getVersion();
        return GanttUpdateUtilKt.toGanttAttributeUpdate(update);
      }
    }
    return GanttUpdateUtilKt.toGanttAttributeUpdate((AttributeSubscriptionUpdate) null);
  }

  /**
   * @param attributeSpecs specs to be tracked; the subscription is changed only if they differ from
   *                       the currently subscribed attributes.
   */
  public void updateAttributeSpecs(@NotNull List<AttributeSpec<?>> attributeSpecs) {
    AttributeSubscription subscription = getSubscription();

    if (subscription != null) {
      // Comparing as sets keeps a reordered or duplicated list from triggering a resubscribe.
      if (!Sets.newHashSet(attributeSpecs).equals(Sets.newHashSet(subscription.getAttributes()))) {
        subscription.changeSubscription(s -> s.setAttributes(attributeSpecs));
      }
      // The specs are stored even when unchanged, but only when a subscription was obtained; if it
      // is null, the stored list stays as before.
      myAttributeSpecs = attributeSpecs;
    }
  }

  public void updateTrackedRows(VersionedForest forest) {
    AttributeSubscription subscription = getSubscription();
    // A forest with an equal or older version is ignored, so passing the same forest again changes
    // nothing.
    if (subscription != null && forest.getVersion().getVersion() > myForestVersion.getVersion()) {
      LongList rows = forest.getForest().getRows();
      subscription.changeSubscription(s -> s.setRows(rows));
      myForestVersion = forest.getVersion();
      myRows = rows;
    }
  }

  @Nullable
  private AttributeSubscription getSubscription() {
    try {
      return myAttributeSubscriptionService.getSubscription(mySubscriptionId);
    } catch (StructureException e) {
      // Only the not-found error is recovered; any other StructureException is logged and yields
      // null, which the callers treat as nothing to do.
      if (e.getError().getCode() == StructureErrors.SUBSCRIPTION_NOT_EXISTS_OR_NOT_ACCESSIBLE.getCode()) {
        logger.info("Subscription for structure " + myStructureId + ": " + myAttributeSpecs + " was not found. Creating a new one.");
        AttributeSubscription subscription = myAttributeSubscriptionService.createSubscription();
        // The new subscription gets the stored rows, forest spec and specs before its id replaces
        // the old one.
        updateSubscription(subscription);

        mySubscriptionId = subscription.getSubscriptionId();

        // A load running against the lost subscription is cancelled and restarted on the new one,
        // so getUpdate does not read a version from the old subscription.
        if (myAttributeLoadingFuture != null) {
          myAttributeLoadingFuture.cancel(true);
          myAttributeLoadingFuture = subscription.loadValues();
        }

        return subscription;
      } else {
        logger.warn("Suspicious exception thrown while getting subscription", e);
      }
    }
    return null;
  }

  private void updateSubscription(@Nullable AttributeSubscription subscription) {
    if (subscription != null) {
      subscription.changeSubscription(sub ->
      {
        sub.setRows(myRows);
        sub.setForest(GanttUtils.getForestSpecUnsecured(myStructureId));
        sub.setAttributes(myAttributeSpecs);
      });

      // After the change, the delivered version jumps to the current one, so values from before
      // this point are never reported as an update.
      myAttributeVersion = subscription.getCurrentVersion();
    }
  }
}
