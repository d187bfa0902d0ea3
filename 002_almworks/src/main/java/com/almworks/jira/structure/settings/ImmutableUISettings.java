/*
 * Holds four optional UI settings as a value that does not change, where null means "not set" so
 * that several layers of settings can be stacked. overrideWith builds a new instance that takes
 * each field from the argument when it is non-null and from this instance otherwise. A narrower
 * layer can therefore refine a broader one without erasing the values it leaves unset. DEFAULT has
 * every field null, so isAnythingSet is false for it.
 */
package com.almworks.jira.structure.settings;

import com.almworks.jira.structure.api.settings.AutoSwitchStrategy;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.settings.UISettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImmutableUISettings implements UISettings {
  public static final ImmutableUISettings DEFAULT = new ImmutableUISettings(null, null, null, null);

  @Nullable
  private final AutoSwitchStrategy myAutoSwitchStrategyOnIssuePage;
  @Nullable
  private final AutoSwitchStrategy myAutoSwitchStrategyOnProjectPage;
  @Nullable
  private final Boolean myAutoCollapse;
  @Nullable
  private final Boolean myKeepStructureWhileNavigating;

  public ImmutableUISettings(@Nullable AutoSwitchStrategy strategyOnIssuePage,
    @Nullable AutoSwitchStrategy strategyOnProjectPage,
    @Nullable Boolean autoCollapse, @Nullable Boolean keepStructureWhileNavigating)
  {
    myAutoSwitchStrategyOnIssuePage = strategyOnIssuePage;
    myAutoSwitchStrategyOnProjectPage = strategyOnProjectPage;
    myAutoCollapse = autoCollapse;
    myKeepStructureWhileNavigating = keepStructureWhileNavigating;
  }

  @Override
  @Nullable
  public AutoSwitchStrategy getAutoSwitchStrategy(@NotNull StructurePage page) {
    // Only the issue view and the three project-scoped tabs read stored fields and may return
    // null; the greenhopper tab always gives AUTOSWITCH_OFF and any other page the plugin default,
    // whatever the fields hold.
    switch (page) {
    case ISSUE_VIEW:
      return myAutoSwitchStrategyOnIssuePage;
    case PROJECT_TAB:
    case VERSION_TAB:
    case COMPONENT_TAB:
      return myAutoSwitchStrategyOnProjectPage;
    case GREENHOPPER_TAB:
      return AutoSwitchStrategy.AUTOSWITCH_OFF;
    default:
      return AutoSwitchStrategy.PLUGIN_DEFAULT_AUTOSWITCH_STRATEGY;
    }
  }

  @Override
  public Boolean getAutoCollapseStructurePanel() {
    return myAutoCollapse;
  }

  @Override
  @Nullable
  public Boolean getKeepStructureWhileNavigating() {
    return myKeepStructureWhileNavigating;
  }

  @Override
  public boolean isAnythingSet() {
    return myAutoSwitchStrategyOnIssuePage != null || myAutoSwitchStrategyOnProjectPage != null ||
      myAutoCollapse != null || myKeepStructureWhileNavigating != null;
  }

  @NotNull
  public ImmutableUISettings overrideWith(@Nullable UISettings settings) {
    // A null argument, or one with nothing set, returns this same instance without allocating.
    if (settings != null && settings.isAnythingSet()) {
      // Only ISSUE_VIEW and PROJECT_TAB are queried, because those pages map to the two stored
      // strategy fields; whatever the argument returns for the version or component tab is not
      // carried over.
      AutoSwitchStrategy s1 = settings.getAutoSwitchStrategy(StructurePage.ISSUE_VIEW);
      // Example: this instance has strategy X for the issue view and the argument returns null for
      // it, so the result keeps X; a non-null value from the argument would replace X.
      if (s1 == null) s1 = myAutoSwitchStrategyOnIssuePage;
      AutoSwitchStrategy s2 = settings.getAutoSwitchStrategy(StructurePage.PROJECT_TAB);
      if (s2 == null) s2 = myAutoSwitchStrategyOnProjectPage;
      Boolean autoCollapse = settings.getAutoCollapseStructurePanel();
      if (autoCollapse == null) autoCollapse = myAutoCollapse;
      Boolean keepStructure = settings.getKeepStructureWhileNavigating();
      if (keepStructure == null) keepStructure = myKeepStructureWhileNavigating;
      return new ImmutableUISettings(s1, s2, autoCollapse, keepStructure);
    } else
      return this;
  }
}
