package com.almworks.jira.structure.api.attribute.subscription;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.forest.ForestSpec;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A change of what a subscription covers, made inside {@link AttributeSubscription#changeSubscription}.
 */
public interface AttributeSubscriptionPatch {
  /**
   * Each setter returns the patch, so calls chain inside the changer.
   */
  @NotNull
  AttributeSubscriptionPatch setAttributes(Collection<? extends AttributeSpec<?>> attributes);

  @NotNull
  AttributeSubscriptionPatch setRows(LongList rows);

  @NotNull
  AttributeSubscriptionPatch setForest(ForestSpec forestSpec);
}
