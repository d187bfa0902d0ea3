/*
 * Provides an effect that pauses the applying thread for a number of milliseconds, tied to one
 * item. The static delay method builds the stored form with itemId and delay parameters. resolve
 * parses both parameters back and reports the first failure; otherwise it wraps them in a
 * DelayEffect. DelayEffect.apply sleeps and then returns a stored effect with the same parameters.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.EffectResponse;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Response;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DelayEffectProvider implements EffectProvider {
  /**
   * Returns a {@link StoredEffect} for the given item that waits for the given amount of time (ms).
   */
  @NotNull
  public static StoredEffect delay(@NotNull ItemIdentity itemId, long delay) {
    return StoredEffect.builder("com.almworks.jira.structure:delay-effect-provider")
      .setParameter("itemId", itemId.toString())
      .setParameter("delay", delay)
      .build();
  }

  @Override
  @NotNull
  public EffectResponse resolve(@NotNull StoredEffect effect) {
    Response<Long> delay = resolveDelay(effect);
    Response<ItemIdentity> itemId = resolveItemId(effect);

    // The item list and delay text are computed even when parsing fails. An error response
    // therefore still names the item if its ID parsed, and shows "<?>" for a bad delay.
    List<ItemIdentity> items = itemId.isError() ? Collections.emptyList() : Collections.singletonList(itemId.getValue());
    String delayText = delay.isError() ? "<?>" : Long.toString(delay.getValue());
    I18nText description = new I18nText("Delay for " + delayText + " ms");

    // Errors are checked in stream order, item ID before delay, so when both fail only the item ID
    // error is reported.
    return Stream.of(itemId, delay)
      .filter(Response::isError)
      .findFirst()
      .map(r -> EffectResponse.error(r.getError(), description, items))
      .orElseGet(() -> EffectResponse.valid(
        new DelayEffect(itemId.getValue(), delay.getValue()),
        new I18nText("Delayed for " + delayText + " ms"),
        description,
        items
      ));
  }

  private Response<ItemIdentity> resolveItemId(StoredEffect effect) {
    String itemIdString = StructureUtil.getSingleParameter(effect.getParameters(), "itemId");
    if (StringUtils.isEmpty(itemIdString)) {
      return Response.error("No item ID");
    }

    try {
      return Response.value(ItemIdentity.parse(itemIdString));
    } catch (ParseException e) {
      return Response.error("Invalid item ID: " + e.getMessage());
    }
  }

  private Response<Long> resolveDelay(StoredEffect effect) {
    // A missing delay falls back to 100 ms. Zero passes, and apply then returns without sleeping;
    // a negative value is rejected.
    long delay = StructureUtil.nn(StructureUtil.getSingleParameterLong(effect.getParameters(), "delay"), 100L);
    return delay < 0 ? Response.error("Negative delay") : Response.value(delay);
  }

  private static class DelayEffect implements Effect {
    @NotNull private final ItemIdentity myItemId;
    private final long myDelay;

    public DelayEffect(@NotNull ItemIdentity itemId, long delay) {
      myItemId = itemId;
      myDelay = delay;
    }

    @NotNull
    @Override
    public StoredEffect apply() {
      // Interruption ends the sleep early and the interrupt flag is restored so callers can still
      // see it. apply still returns normally afterwards.
      if (myDelay > 0) {
        try {
          Thread.sleep(myDelay);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      // The result is a new stored delay effect with the same item and duration.
      return delay(myItemId, myDelay);
    }
  }
}
