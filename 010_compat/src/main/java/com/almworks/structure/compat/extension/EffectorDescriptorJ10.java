/*
 * Specializes the automation descriptor for Effector modules. The inherited icon class is passed
 * through an EffectorDescriptorCommon, which also builds the icon span markup.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

import org.jetbrains.annotations.NotNull;

public class EffectorDescriptorJ10 extends AutomationDescriptorJ10<Effector> implements EffectorDescriptor {

  private final EffectorDescriptorCommon myEffectorDescriptorCommon = new EffectorDescriptorCommon();

  protected EffectorDescriptorJ10(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @NotNull
  @Override
  public String getIconSpanClass() {
    // The parent's value is nullable, but this override is declared non-null, so the helper must
    // turn a null class into a usable one.
    String icon = super.getIconSpanClass();
    return myEffectorDescriptorCommon.getIconSpanClass(icon);
  }

  public String getIconSpan() {
    // Uses the post-processed class from the override above rather than the raw one from the
    // parent.
    String icon = getIconSpanClass();
    return myEffectorDescriptorCommon.getIconSpan(icon);
  }
}
