package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;

import org.jetbrains.annotations.NotNull;

/**
 * Effect provider that can provide HTML description with editable parameters
 */
public interface HtmlDescriptionEffectProvider extends EffectProvider {

  /**
   * @param descriptionText resolved text description for this effect.
   * If you can create textual description without relying on effect parameters, use this text instead
   * @return the HTML description of the effect
   */
  @NotNull
  String getDescriptionHTML(@NotNull StoredEffect effect, @NotNull I18nText descriptionText);

}
