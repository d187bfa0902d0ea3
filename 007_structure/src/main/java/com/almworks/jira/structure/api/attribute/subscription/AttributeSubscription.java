package com.almworks.jira.structure.api.attribute.subscription;

import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeErrorInfo;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.pull.DataVersion;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A user's subscription to the values of some attributes for some rows of a forest; values are loaded in the
 * background and read as updates since a version.
 */
public interface AttributeSubscription {
  long getSubscriptionId();

  /**
   * Nullable: a subscription need not have a forest set.
   */
  @Nullable
  ForestSpec getForest();

  @NotNull
  Collection<AttributeSpec<?>> getAttributes();

  @NotNull
  LongList getRows();

  /**
   * Attributes, rows and forest change only through the patch given to the consumer.
   */
  void changeSubscription(@NotNull Consumer<AttributeSubscriptionPatch> changer);

  /**
   * The returned update is either full or only the changes since fromVersion. See
   * AttributeSubscriptionUpdate.isFull.
   */
  @NotNull
  AttributeSubscriptionUpdate getUpdate(@NotNull DataVersion fromVersion);

  /** Starts loading the values; the future gives the version they are loaded at. */
  @NotNull
  CompletableFuture<DataVersion> loadValues();

  boolean isLoadingValues();

  /** Errors met while loading since the last call. */
  @NotNull
  Collection<AttributeErrorInfo> drainAttributeErrors();

  /** Rows of the subscription that the user may not see. */
  @NotNull
  LongSet getInaccessibleRows();

  /** The version of the values loaded so far. */
  @NotNull
  DataVersion getCurrentVersion();
}
