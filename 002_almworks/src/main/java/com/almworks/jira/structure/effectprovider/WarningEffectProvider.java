/*
 * Turns a stored warning into an error response that can never run. The message key and its
 * arguments come from the effect's "i18nKey" and "arguments" parameters, and the affected items
 * come from its "affectedItems" parameter. Duplicate warnings are dropped before they are
 * resolved, and the order in which they were first seen is kept.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.EffectResponse;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Provides a non-resolvable error describing why the other effect cannot be executed
 */
public class WarningEffectProvider implements EffectProvider {
  /**
   * An effect counts as a warning only when its module key matches this exact string; any other
   * key gives false.
   */
  public static boolean isWarning(@NotNull StoredEffect effect) {
    return effect.getModuleKey().equals("com.almworks.jira.structure:warning-effect-provider");
  }

  /**
   * Always an error
   */
  @Override
  @NotNull
  public EffectResponse resolve(@NotNull StoredEffect effect) {
    I18nText i18n = getErrorMessage(effect);
    List<ItemIdentity> itemIdentities = getAffectedItems(effect);
    // The same text is used both as the error and as the description.
    return EffectResponse.error(i18n, i18n, itemIdentities);
  }

  @Override
  @NotNull
  public List<StoredEffect> optimize(@NotNull List<StoredEffect> effects) {
    // LinkedHashSet drops duplicates by the effects' equals and hashCode and keeps the first
    // occurrence, so [A, B, A] becomes [A, B].
    return new ArrayList<>(new LinkedHashSet<>(effects));
  }

  /**
   * An id that fails to parse gives null, so getAffectedItems filters it out.
   */
  private ItemIdentity parseItemIdentity(String id) {
    try {
      return ItemIdentity.parse(id);
    } catch (ParseException ex) {
      // Skip unparseable items
      return null;
    }
  }

  private List<ItemIdentity> getAffectedItems(StoredEffect effect) {
    return StructureUtil.getMultiParameter(effect.getParameters(), "affectedItems")
        .stream()
        .map(this::parseItemIdentity)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  private I18nText getErrorMessage(StoredEffect effect) {
    String key = StructureUtil.getSingleParameter(effect.getParameters(), "i18nKey");
    // Without a key, a generic unknown-error text is used and any arguments are ignored.
    if (key == null)
      return new I18nText("s.ext.effect.unknown-error");
    List<String> arguments = StructureUtil.getMultiParameter(effect.getParameters(), "arguments");
    return new I18nText(key, arguments.toArray());
  }
}
