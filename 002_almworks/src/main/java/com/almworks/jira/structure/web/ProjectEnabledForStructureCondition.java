/*
 * Plugin Condition that shows its fragment only when the "project" context entry is a Project
 * enabled in the Structure configuration.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.services.StructureStoppedException;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectEnabledForStructureCondition implements Condition {
  private static final Logger logger = LoggerFactory.getLogger(ProjectEnabledForStructureCondition.class);
  private final StructureConfiguration myConfiguration;

  public ProjectEnabledForStructureCondition(StructureConfiguration configuration) {
    myConfiguration = configuration;
  }

  @Override
  public void init(Map<String, String> params) throws PluginParseException {
  }

  @Override
  public boolean shouldDisplay(Map<String, Object> context) {
    try {
      Object projectObj = context.get("project");
      if (projectObj instanceof Project) {
        return myConfiguration.isProjectEnabled((Project) projectObj);
      } else {
        // A missing or wrongly typed project is logged and falls through to false.
        logger.warn(this + ": project is not available from context (" + projectObj + ")");
      }
    } catch (final StructureStoppedException e) {
      return false;
    }
    return false;
  }
}
