package com.almworks.jira.structure.api.attribute.subscription;

import com.almworks.jira.structure.api.error.StructureException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates and finds the current user's attribute subscriptions.
 */
public interface AttributeSubscriptionService {
  @NotNull
  AttributeSubscription createSubscription();

  /**
   * Subscriptions are looked up and dropped by the id from getSubscriptionId. The signature lets
   * the id be null.
   */
  @NotNull
  AttributeSubscription getSubscription(@Nullable Long subscriptionId) throws StructureException;

  void dropSubscription(@Nullable Long subscriptionId) throws StructureException;
}
