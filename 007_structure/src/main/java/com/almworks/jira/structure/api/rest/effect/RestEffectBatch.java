package com.almworks.jira.structure.api.rest.effect;

import com.almworks.jira.structure.api.forest.action.AppliedEffect;
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * A batch of applied effects as sent over REST: its id (used to undo or redo it) and the effects.
 */
@XmlRootElement
public class RestEffectBatch {
  @XmlElement
  public long id;
  @XmlElement
  public List<RestEffect> effects;

  @NotNull
  public static RestEffectBatch fromAppliedBatch(@NotNull AppliedEffectBatch batch) {
    RestEffectBatch r = new RestEffectBatch();
    r.id = batch.getBatchId();
    // Always a new list, empty when the batch has no effects, so effects is never null after this
    // method.
    r.effects = new ArrayList<>();
    for (AppliedEffect effect : batch.getEffects()) {
      // The four values are copied into a new REST object, which keeps no reference to the
      // AppliedEffect.
      RestEffect e = new RestEffect();
      e.generatorRowId = effect.getGeneratorRowId();
      e.external = effect.isExternal();
      e.description = effect.getDescription();
      e.reversible = effect.isReversible();
      r.effects.add(e);
    }
    return r;
  }

  /**
   * Static nested, so JAXB can create it through the implicit no-arg constructor.
   */
  @XmlRootElement
  public static class RestEffect {
    @XmlElement
    public long generatorRowId;
    @XmlElement
    public boolean external;
    @XmlElement
    public String description;
    @XmlElement
    public boolean reversible;
  }
}
