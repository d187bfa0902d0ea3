/*
 * Plain Condition that shows a fragment only when the render context holds a Project under
 * "project" and StructureConfiguration reports that project as enabled. It reads no init
 * parameters, and a StructureStoppedException during the check hides the fragment instead of
 * propagating.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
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
        // A missing or wrongly typed entry is logged at warn level and hidden; a null entry, for
        // example, logs "(null)" and returns false.
        logger.warn(this + ": project is not available from context (" + projectObj + ")");
        return false;
      }
    } catch (StructureStoppedException e) {
      return false;
    }
  }
}
