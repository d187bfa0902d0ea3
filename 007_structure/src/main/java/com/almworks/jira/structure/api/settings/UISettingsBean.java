package com.almworks.jira.structure.api.settings;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable {@link UISettings}.
 */
public class UISettingsBean implements UISettings {
  /**
   * A page with no strategy has no key at all, not a null value, so isAnythingSet can rely on the
   * map being empty.
   */
  private final Map<StructurePage, AutoSwitchStrategy> myAutoSwitchStrategies = new EnumMap<>(StructurePage.class);
  private Boolean myAutoCollapseStructurePanel;
  private Boolean myKeepStructureWhileNavigating;

  @Nullable
  @Override
  public AutoSwitchStrategy getAutoSwitchStrategy(@NotNull StructurePage page) {
    return myAutoSwitchStrategies.get(page);
  }

  public void setAutoSwitchStrategy(@NotNull StructurePage page, @Nullable AutoSwitchStrategy strategy) {
    // Null removes the page's entry rather than storing null, which keeps the map free of null
    // values.
    if (strategy == null) myAutoSwitchStrategies.remove(page);
    else myAutoSwitchStrategies.put(page, strategy);
  }

  @Nullable
  @Override
  public Boolean getAutoCollapseStructurePanel() {
    return myAutoCollapseStructurePanel;
  }

  public void setAutoCollapseStructurePanel(@Nullable Boolean autoCollapseStructurePanel) {
    myAutoCollapseStructurePanel = autoCollapseStructurePanel;
  }

  @Nullable
  @Override
  public Boolean getKeepStructureWhileNavigating() {
    return myKeepStructureWhileNavigating;
  }

  public void setKeepStructureWhileNavigating(@Nullable Boolean keepStructureWhileNavigating) {
    myKeepStructureWhileNavigating = keepStructureWhileNavigating;
  }

  @Override
  public boolean isAnythingSet() {
    // True if any page has a strategy or either flag is set, even when the flag is set to false.
    return !myAutoSwitchStrategies.isEmpty() || myAutoCollapseStructurePanel != null || myKeepStructureWhileNavigating != null;
  }
}
