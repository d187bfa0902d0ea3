package com.almworks.jira.structure.api.effector.process;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.I18nText;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outcome of applying one previewed effect: its message, whether it failed, the effect that
 * reverts it and the items it affected.
 */
public interface EffectRecord {
  /**
   * Together with getPreviewIndex, identifies the previewed effect this record is about.
   */
  long getProcessId();

  /**
   * @return the index of the effect in the process's preview
   */
  int getPreviewIndex();

  long getTimestamp();

  boolean isError();

  @Nullable
  I18nText getEffectMessage();

  /**
   * Null when there is no effect that reverts this one.
   */
  @Nullable
  StoredEffect getUndoEffect();

  @NotNull
  List<ItemIdentity> getAffectedItems();
}
