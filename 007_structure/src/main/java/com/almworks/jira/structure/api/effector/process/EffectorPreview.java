package com.almworks.jira.structure.api.effector.process;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The effects an effector process calculated, to be shown to the user before they are applied,
 * and the errors met while calculating.
 */
public interface EffectorPreview {
  /**
   * In preview order; EffectRecord.getPreviewIndex is an index into this list.
   */
  @NotNull
  List<StoredEffect> getPreviewEffects();

  @NotNull
  List<I18nText> getErrors();
}
