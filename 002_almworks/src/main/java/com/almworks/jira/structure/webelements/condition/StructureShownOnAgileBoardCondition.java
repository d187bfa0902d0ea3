/*
 * Shows a fragment when the project taken from the render context is enabled for Structure. It
 * prefers an Issue under "issue" and falls back to a Project under "project".
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public class StructureShownOnAgileBoardCondition implements Condition {
  private final StructureConfiguration myConfiguration;

  public StructureShownOnAgileBoardCondition(StructureConfiguration configuration) {
    myConfiguration = configuration;
  }

  @Override
  public void init(Map<String, String> params) throws PluginParseException {
  }

  @Override
  public boolean shouldDisplay(Map<String, Object> context) {
    Object v = context.get("issue");
    // When an issue is present, its project alone decides the result; a "project" entry is not
    // consulted even if the issue's project is disabled.
    if (v instanceof Issue) {
      return myConfiguration.isProjectEnabled(((Issue) v).getProjectObject());
    }
    v = context.get("project");
    if (v instanceof Project) {
      return myConfiguration.isProjectEnabled((Project) v);
    }
    // If neither key holds the expected type, the fragment is hidden.
    return false;
  }
}
