/*
 * Holds four optional UI preferences, where null means "not set", and merges them with
 * overrideWith. Each merged value comes from the override when non-null and from this object
 * otherwise, always producing a new instance. getAutoSwitchStrategy maps every page to one of the
 * two stored strategies or to a fixed constant.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.settings.AutoSwitchStrategy;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.settings.UISettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImmutableUISettings implements UISettings {
  /**
   * Every value is null, so isAnythingSet() is false and DEFAULT.overrideWith(x) yields x's
   * values.
   */
  public static final ImmutableUISettings DEFAULT = new ImmutableUISettings(null, null, null, null);

  @Nullable
  private final AutoSwitchStrategy myAutoSwitchStrategyOnIssuePage;
  @Nullable
  private final AutoSwitchStrategy myAutoSwitchStrategyOnProjectPage;
  @Nullable
  private final Boolean myAutoCollapse;
  @Nullable
  private final Boolean myKeepStructureWhileNavigating;

  public ImmutableUISettings(@Nullable AutoSwitchStrategy autoSwitchStrategyOnIssuePage, @Nullable AutoSwitchStrategy autoSwitchStrategyOnProjectPage,
    @Nullable Boolean autoCollapse, @Nullable Boolean keepStructureWhileNavigating)
  {
    myAutoSwitchStrategyOnIssuePage = autoSwitchStrategyOnIssuePage;
    myAutoSwitchStrategyOnProjectPage = autoSwitchStrategyOnProjectPage;
    myAutoCollapse = autoCollapse;
    myKeepStructureWhileNavigating = keepStructureWhileNavigating;
  }

  @Nullable
  @Override
  public AutoSwitchStrategy getAutoSwitchStrategy(@NotNull StructurePage page) {
    // Project, version and component tabs share one stored strategy. GREENHOPPER_TAB is always off
    // whatever is stored, and any other page gets the plugin default, so only the first two
    // branches can return null.
    switch (page) {
    case ISSUE_VIEW:
      return myAutoSwitchStrategyOnIssuePage;
    case PROJECT_TAB:
    case VERSION_TAB:
    case COMPONENT_TAB:
      return myAutoSwitchStrategyOnProjectPage;
    case GREENHOPPER_TAB:
      return AutoSwitchStrategy.AUTOSWITCH_OFF; // do not auto switch on this page
    default:
      return AutoSwitchStrategy.PLUGIN_DEFAULT_AUTOSWITCH_STRATEGY;
    }
  }

  @Override
  public Boolean getAutoCollapseStructurePanel() {
    return myAutoCollapse;
  }

  @Nullable
  @Override
  public Boolean getKeepStructureWhileNavigating() {
    return myKeepStructureWhileNavigating;
  }

  @Override
  public boolean isAnythingSet() {
    return myAutoSwitchStrategyOnIssuePage != null
        || myAutoSwitchStrategyOnProjectPage != null
        || myAutoCollapse != null
        || myKeepStructureWhileNavigating != null;
  }
  
  @NotNull
  public ImmutableUISettings overrideWith(@Nullable UISettings override) {
    // Returns this same instance rather than a copy, which is harmless because no field can
    // change.
    if (override == null || !override.isAnythingSet()) {
      return this;
    }
    
    AutoSwitchStrategy autoSwitchOnIssuePage = override.getAutoSwitchStrategy(StructurePage.ISSUE_VIEW);
    if (autoSwitchOnIssuePage == null) {
      autoSwitchOnIssuePage = myAutoSwitchStrategyOnIssuePage;
    }

    // The project value is read through PROJECT_TAB alone and then serves all three tab pages of
    // the result.
    AutoSwitchStrategy autoSwitchOnProjectPage = override.getAutoSwitchStrategy(StructurePage.PROJECT_TAB);
    if (autoSwitchOnProjectPage == null) {
      autoSwitchOnProjectPage = myAutoSwitchStrategyOnProjectPage;
    }

    // Example: this holds true and the override holds null, so the result is true; an override of
    // false gives false.
    Boolean autoCollapse = override.getAutoCollapseStructurePanel();
    if (autoCollapse == null) {
      autoCollapse = myAutoCollapse;
    }
    
    Boolean keepStructure = override.getKeepStructureWhileNavigating();
    if (keepStructure == null) {
      keepStructure = myKeepStructureWhileNavigating;
    }
    
    return new ImmutableUISettings(autoSwitchOnIssuePage, autoSwitchOnProjectPage, autoCollapse, keepStructure);
  }
}
