/*
 * Mutable holder for the resolved state of the structure panel on one page: the initial and
 * default structures, the effective settings and auto-switch strategy, and whether only one
 * structure is viewable. StructureUIConfigurator creates it, fills it through the setters and
 * returns it to callers, who read the getters. All fields start null or false, so the NotNull
 * getters only hold after their setters have received non-null values.
 */
package com.almworks.jira.structure.settings;

import com.almworks.jira.structure.api.settings.AutoSwitchStrategy;
import com.almworks.jira.structure.api.settings.UISettings;
import com.almworks.jira.structure.api.structure.Structure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructurePanelUIConfiguration {
  private Structure myInitialStructure;
  private Structure myDefaultStructure;
  private UISettings myUISettings;
  private AutoSwitchStrategy myAutoSwitchStrategy;
  /**
   * Stays false unless the configurator picked the only viewable structure as the initial one.
   */
  private boolean mySingleStructure;

  @Nullable
  public Structure getInitialStructure() {
    return myInitialStructure;
  }

  @Nullable
  public Structure getDefaultStructure() {
    return myDefaultStructure;
  }

  @NotNull
  public UISettings getUISettings() {
    return myUISettings;
  }

  @NotNull
  public AutoSwitchStrategy getAutoSwitchStrategy() {
    return myAutoSwitchStrategy;
  }

  public void setInitialStructure(Structure initialStructure) {
    myInitialStructure = initialStructure;
  }

  public void setDefaultStructure(Structure defaultStructure) {
    myDefaultStructure = defaultStructure;
  }

  public void setUISettings(UISettings UISettings) {
    myUISettings = UISettings;
  }

  public void setAutoSwitchStrategy(AutoSwitchStrategy autoSwitchStrategy) {
    myAutoSwitchStrategy = autoSwitchStrategy;
  }

  public void setSingleStructure(boolean singleStructure) {
    mySingleStructure = singleStructure;
  }

  public boolean isSingleStructure() {
    return mySingleStructure;
  }
}
