package com.almworks.jira.structure.api.effect;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.I18nText;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an {@link EffectProvider} answers for a stored effect: an effect to apply, an error, or
 * nothing to do; with a description of the change and the items it affects.
 */
public final class EffectResponse {
  private final Effect myEffect;
  private final I18nText mySuccessMessage;
  private final I18nText myError;
  private final I18nText myDescription;
  private final List<ItemIdentity> myAffectedItems;

  /**
   * The factories set at most one of effect and error, and isError, isEmpty and toString rely on
   * that.
   */
  private EffectResponse(Effect effect, I18nText successMessage, I18nText error, I18nText description,
    Collection<ItemIdentity> affectedItems)
  {
    myEffect = effect;
    mySuccessMessage = successMessage;
    myError = error;
    myDescription = description;
    // The items are copied, so later changes to the caller's collection do not show here. Null and
    // empty both become the shared empty list.
    myAffectedItems = affectedItems == null || affectedItems.isEmpty() ? Collections.emptyList()
      : Collections.unmodifiableList(new ArrayList<>(affectedItems));
  }

  @NotNull
  public static EffectResponse valid(@NotNull Effect effect, @Nullable I18nText successMessage, @NotNull I18nText description,
    @Nullable Collection<ItemIdentity> affectedItems)
  {
    return new EffectResponse(effect, successMessage, null, description, affectedItems);
  }

  @NotNull
  public static EffectResponse error(@NotNull I18nText error, @NotNull I18nText description,
    @Nullable Collection<ItemIdentity> affectedItems)
  {
    return new EffectResponse(null, null, error, description, affectedItems);
  }

  /**
   * Nothing needs to be done (for example, the value is already there).
   */
  @NotNull
  public static EffectResponse empty(@NotNull I18nText description, @Nullable Collection<ItemIdentity> affectedItems) {
    return new EffectResponse(null, null, null, description, affectedItems);
  }

  public boolean isError() {
    return myError != null;
  }

  /**
   * An error response is never empty; a valid response has an effect and no error, so it is
   * neither empty nor an error.
   */
  public boolean isEmpty() {
    return myError == null && myEffect == null;
  }

  /**
   * @return the effect to apply, or null for an error or empty response
   */
  @Nullable
  public Effect getEffect() {
    return myEffect;
  }

  @Nullable
  public I18nText getSuccessMessage() {
    return mySuccessMessage;
  }

  @Nullable
  public I18nText getError() {
    return myError;
  }

  @NotNull
  public I18nText getDescription() {
    return myDescription;
  }

  @NotNull
  public List<ItemIdentity> getAffectedItems() {
    return myAffectedItems;
  }

  @Override
  public String toString() {
    // The error check comes first, so a response is only called empty when it has neither an error
    // nor an effect.
    return "EffectResponse{" + (isError() ? "error=" + myError : isEmpty() ? "empty" : "valid") + ", " + myDescription + '}';
  }
}
