package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.calendar.CalendarProvider;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * Plug-in module descriptor whose module class must implement CalendarProvider (work calendars of other apps); loading and instantiation come from the
 * host's base descriptor.
 */
public class CalendarProviderDescriptor extends AbstractJiraModuleDescriptor<CalendarProvider> implements ModuleDescriptorBridge<CalendarProvider> {
  /**
   * Both arguments go straight to the host's base descriptor; this class holds no state of its own
   * and only fixes the module type.
   */
  public CalendarProviderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }
}
