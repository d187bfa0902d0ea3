/*
 * Bundles the platform services that expression functions reach through
 * ExprFunctionSupport.services(): time zones, i18n, time tracking settings, date-time formatting
 * and extensions. Each one is stored at construction and returned by a plain getter.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;

public class ExprFunctionServices {
  private final TimeZoneManager myTimeZoneManager;
  private final I18nHelper.BeanFactory myI18n;
  private final TimeTrackingConfiguration myTimeTrackingConfiguration;
  private final DateTimeFormatterFactory myDateTimeFormatterFactory;
  private final ExtensionService myExtensionService;

  public ExprFunctionServices(TimeZoneManager timeZoneManager, I18nHelper.BeanFactory i18n, StructurePluginHelper structurePluginHelper, DateTimeFormatterFactory dateTimeFormatterFactory, ExtensionService extensionService) {
    myTimeZoneManager = timeZoneManager;
    myI18n = i18n;
    // Unlike the other fields, this one is not injected directly. It is read from the plugin
    // helper once, in the constructor, instead of each time the getter runs.
    myTimeTrackingConfiguration = structurePluginHelper.getTimeTrackingConfiguration();
    myDateTimeFormatterFactory = dateTimeFormatterFactory;
    myExtensionService = extensionService;
  }

  public TimeZoneManager getTimeZoneManager() {
    return myTimeZoneManager;
  }

  public I18nHelper.BeanFactory getI18n() {
    return myI18n;
  }

  public TimeTrackingConfiguration getTimeTrackingConfiguration() {
    return myTimeTrackingConfiguration;
  }

  public DateTimeFormatterFactory getDateTimeFormatterFactory() {
    return myDateTimeFormatterFactory;
  }

  public ExtensionService getExtensionService() {
    return myExtensionService;
  }
}
