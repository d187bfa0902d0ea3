/*
 * Collects the effects proposed for an effector run, together with any error texts, and exposes
 * them as a preview. Effects arrive either all at once through a constructor, including Jackson's,
 * or one at a time through addEffect as an EffectCollector. Both lists may stay null internally,
 * and the getters report null as empty.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.EffectCollector;
import com.almworks.jira.structure.api.effector.process.EffectorPreview;
import com.almworks.jira.structure.api.util.I18nText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EffectorPreviewImpl implements EffectorPreview, EffectCollector, Cloneable {
  private List<StoredEffect> myEffects;
  private List<I18nText> myErrors;

  public EffectorPreviewImpl() {
    // Delegates to the one-list constructor with a null list, so effects and errors both stay null
    // until needed.
    this(null);
  }

  @JsonCreator
  public EffectorPreviewImpl(@Nullable @JsonProperty("previewEffects") List<StoredEffect> effects,
    @Nullable @JsonProperty("errors") List<I18nText> errors)
  {
    myEffects = effects;
    myErrors = errors;
  }

  public EffectorPreviewImpl(List<StoredEffect> effects) {
    this(effects, null);
  }

  /**
   * Effects proposed by providers that have to be optimized and validated before updating forest.
   */
  @NotNull
  @Override
  public List<StoredEffect> getPreviewEffects() {
    return myEffects != null ? myEffects : Collections.emptyList();
  }

  @NotNull
  @Override
  public List<I18nText> getErrors() {
    return myErrors != null ? myErrors : Collections.emptyList();
  }

  @Override
  public void addEffect(@NotNull StoredEffect effect) {
    // The list is created on the first added effect; if a list was supplied through a constructor,
    // effects are appended to that same caller-owned list.
    if (myEffects == null)
      myEffects = new ArrayList<>();
    myEffects.add(effect);
  }

  @Override
  public EffectorPreviewImpl clone() {
    // The copy holds the same list references as this object, so once a list exists, adding to
    // either object changes both.
    EffectorPreviewImpl copy = new EffectorPreviewImpl();
    copy.myEffects = myEffects;
    copy.myErrors = myErrors;
    return copy;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    EffectorPreviewImpl preview = (EffectorPreviewImpl) o;
    return Objects.equals(myEffects, preview.myEffects) &&
      Objects.equals(myErrors, preview.myErrors);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myEffects, myErrors);
  }

}
