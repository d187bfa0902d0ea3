/*
 * Mutable holder for the state the structure panel opens with: UI settings, auto-switch strategy,
 * default and initial structures, and whether the user can view only one structure.
 * StructureUIConfigurator fills it through the setters before callers read it.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.settings.AutoSwitchStrategy;
import com.almworks.jira.structure.api.settings.UISettings;
import com.almworks.jira.structure.api2g.structure.Structure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructurePanelUIConfiguration {
  private Structure myInitialStructure;
  private Structure myDefaultStructure;
  private UISettings myUISettings;
  private AutoSwitchStrategy myAutoSwitchStrategy;
  private boolean mySingleStructure;

  @Nullable
  public Structure getInitialStructure() {
    return myInitialStructure;
  }

  @Nullable
  public Structure getDefaultStructure() {
    return myDefaultStructure;
  }

  /**
   * Marked not-null, yet it returns whatever the setter stored, so setUISettings must run before
   * this is read.
   */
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
