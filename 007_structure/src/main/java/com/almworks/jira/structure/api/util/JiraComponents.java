package com.almworks.jira.structure.api.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

/**
 * Host components that API classes reach without having them injected. Its members are added as callers come to
 * need them.
 */
public class JiraComponents {
  public static ApplicationProperties getApplicationProperties() {
    return ComponentAccessor.getApplicationProperties();
  }
}
