/*
 * Turns a raw list of proposed effects into the list to apply. First each module's provider
 * optimizes its own effects, then providers resolve every effect, which is kept, dropped or
 * replaced with a warning. Both steps look up providers by the effect's module key in one provider
 * set fetched at the start. The order matters, because validation sees only what optimization
 * produced.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.EffectResponse;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.WarningEffectProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.atlassian.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

@VisibleForTesting
public class EffectorImplUtil {
  @NotNull
  public static List<StoredEffect> optimizeAndValidate(@NotNull List<StoredEffect> effects,
    @NotNull ExtensionService extensionService)
  {
    ExtensionService.StructureEffectProviders providers = extensionService.getStructureEffectProviders();
    effects = optimizeEffects(effects, providers);
    effects = validateEffects(effects, providers);
    return effects;
  }

  @NotNull
  private static List<StoredEffect> optimizeEffects(@NotNull List<StoredEffect> inputEffects,
    @NotNull ExtensionService.StructureEffectProviders providers)
  {
    // Group effects by module, keeping their original order
    Map<String, List<StoredEffect>> grouped = inputEffects.stream()
      .collect(Collectors.groupingBy(StoredEffect::getModuleKey, LinkedHashMap::new, Collectors.toList()));

    // Example: input [A1, B1, A2] groups as A:[A1, A2] and B:[B1], so A's optimized effects come
    // out before B's even though B1 came before A2. A module with no provider loses all its
    // effects and yields one warning naming the module key.
    return grouped.entrySet().stream()
      .flatMap(entry -> {
        String moduleKey = entry.getKey();
        List<StoredEffect> effects = entry.getValue();
        EffectProvider provider = providers.getEffectProvider(moduleKey);
        if (provider == null) {
          I18nText i18nText = new I18nText("s.effector.process.error.no-provider", moduleKey);
          return Stream.of(CoreEffects.emitWarning(i18nText, Collections.emptyList()));
        }
        return provider.optimize(effects)
          .stream();
      })
      .collect(Collectors.toList());
  }

  @NotNull
  private static List<StoredEffect> validateEffects(@NotNull List<StoredEffect> effects,
    @NotNull ExtensionService.StructureEffectProviders providers)
  {
    return effects.stream()
      .map(effect -> {
        // Warnings, including those emitted for missing providers during optimization, pass
        // through without being resolved.
        if (WarningEffectProvider.isWarning(effect)) return effect;
        EffectProvider provider = providers.getEffectProvider(effect.getModuleKey());
        // An effect whose provider is not found is dropped, and the filter below removes the null.
        if (provider == null) return null;

        EffectResponse response = provider.resolve(effect);
        if (response.isEmpty()) {
          // No undo required, no affected items. Preview will not show it unless this is a conflict
          if (effect.getParameters().containsKey("conflicts")) return effect;
          return null;
        } else if (response.isError()) {
          // A failed resolve replaces the effect with a warning that carries the provider's error
          // and affected items.
          return CoreEffects.emitWarning(response.getError(), response.getAffectedItems());
        }

        return effect;
      })
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }
}
