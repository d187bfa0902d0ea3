package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.settings.AttributeSensitivityMode;
import com.almworks.jira.structure.api.settings.AttributeSensitivitySettings;
import com.almworks.jira.structure.api.settings.StructureConfiguration;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Says which attributes are sensitive, from the configured sensitivity settings: a sensitive
 * attribute whose loader reads several rows gives "inaccessible" instead of a value that would be
 * calculated from rows the user cannot see.
 */
public class AttributeSensitivityManager {
  private final StructureConfiguration myConfiguration;

  public AttributeSensitivityManager(StructureConfiguration configuration) {
    myConfiguration = configuration;
  }

  /** The strategy of the current settings; a change of the settings applies to strategies taken later. */
  @NotNull
  public Strategy getStrategy() {
    AttributeSensitivitySettings settings = myConfiguration.getAttributeSensitivitySettings();
    AttributeSensitivityMode mode = settings.getSensitivityMode();
    if (mode == AttributeSensitivityMode.PERMISSIVE) {
      // Permissive: no attribute is sensitive.
      return spec -> false;
    }
    if (mode == AttributeSensitivityMode.STRICT) {
      // Strict: every attribute is sensitive.
      return spec -> true;
    }
    // standard: every attribute is sensitive but the ones named non-sensitive
    Set<AttributeSpec<?>> nonSensitive = new HashSet<>(settings.getNonSensitiveAttributes());
    // The names are copied when the strategy is made, so this strategy keeps the settings it was
    // taken with.
    return spec -> !nonSensitive.contains(spec);
  }

  public interface Strategy {
    boolean getSensitivity(@NotNull AttributeSpec<?> spec);
  }
}
