/*
 * Binds lifecycle-aware components to the pages plugin key; subclasses choose one of three
 * constructors, each forwarding its arguments unchanged to LifecycleAwareComponent.
 */
package com.almworks.structure.pages.lifecycle;

import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PagesLifecycleAwareComponent extends LifecycleAwareComponent {
  public PagesLifecycleAwareComponent(StructurePluginHelper helper, @Nullable String beanName, boolean asyncStart) {
    super(helper, beanName, asyncStart);
  }

  /**
   * Constant key shared by every subclass, which can change it only by overriding this method
   * again.
   */
  @Override
  protected @NotNull String getPluginKey() {
    return "com.almworks.structure.pages";
  }

  public PagesLifecycleAwareComponent(PluginAccessor pluginAccessor, PluginEventManager pluginEventManager,
    @Nullable String beanName, boolean asyncStart)
  {
    super(pluginAccessor, pluginEventManager, beanName, asyncStart);
  }

  /**
   * Passes only the flag; no helper, accessor or event manager reaches the superclass through this
   * path.
   */
  public PagesLifecycleAwareComponent(boolean emulateInitTrue) {
    super(emulateInitTrue);
  }
}
