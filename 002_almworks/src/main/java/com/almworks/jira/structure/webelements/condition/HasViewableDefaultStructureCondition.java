package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.structure.StructureManagerInternals;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.webelements.condition.AbstractStructureCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/**
 * Generic (projectSwitcher-like) or issue or plugin tab condition. Usable project and default structure, and user has view permission for the structure.
 * <table border="1">
 *   <tr>
 *     <th>forCurrentProject</th>
 *     <th>differentFromSystemDefault</th>
 *     <th>Condition</th>
 *   </tr>
 *   <tr>
 *     <td>true</td>
 *     <td>true</td>
 *     <td>project default structure must be viewable and different from system default</td>
 *   </tr>
 *   <tr>
 *     <td>true</td>
 *     <td>false</td>
 *     <td>project default structure must be viewable</td>
 *   </tr>
 *   <tr>
 *     <td>...</td>
 *     <td>...</td>
 *     <td>system default structure must be viewable (forCurrentProject is not "true")</td>
 *   </tr>
 * </table>
 */
public class HasViewableDefaultStructureCondition extends AbstractStructureCondition {
  private final StructureConfiguration myConfiguration;
  private final StructureManagerInternals myStructureManager;

  private boolean myForCurrentProject;
  private boolean myDifferentFromSystemDefault;

  public HasViewableDefaultStructureCondition(StructureConfiguration configuration, StructureManagerInternals structureManager) {
    myConfiguration = configuration;
    myStructureManager = structureManager;
  }

  @Override
  public void init(Map params) throws PluginParseException {
    super.init(params);

    if (params != null) {
      // Only the exact string "true" enables a flag; a missing key, a null map or any other value
      // leaves it false.
      myForCurrentProject = "true".equals(params.get("forCurrentProject"));
      myDifferentFromSystemDefault =  "true".equals(params.get("differentFromSystemDefault"));
    }
  }

  @Override
  public boolean shouldDisplaySafe(JiraHelper jiraHelper) {
    Long sid;
    // In project mode any missing piece (helper, project, project not enabled, no usable default)
    // hides the element rather than falling back to the system default.
    if (myForCurrentProject) {
      if (jiraHelper == null)
        return false;

      Project project = jiraHelper.getProject();
      if (project == null)
        return false;

      if (!myConfiguration.isProjectEnabled(project)) {
        return false;
      }

      sid = getDefaultUnarchivedStructureId(project);
      if (sid == null) {
        return false;
      }
      // Hides the element when the project's default is the same structure as the system default,
      // so the same link is not offered twice.
      if (myDifferentFromSystemDefault) {
        Long systemDefault = getDefaultUnarchivedStructureId(null);
        if (Util.equals(sid, systemDefault)) {
          return false;
        }
      }
    } else {
      // Not in project mode: the system default is used, and a null here hides the element at the
      // final check.
      sid = getDefaultUnarchivedStructureId(null);
    }

    // The existence check alone is not enough; the current user must also be able to view the
    // structure.
    return sid != null && myStructureManager.isAccessible(sid, PermissionLevel.VIEW);
  }

  /**
   * Returns the default structure id for the project, or the system default when the project is
   * null, and null when that structure is missing or archived.
   */
  private Long getDefaultUnarchivedStructureId(Project project) {
    long id = myConfiguration.getDefaultStructureId(project);
    try {
      if (!myStructureManager.isStructureExistingAndNotArchived(id))
        return null;
    } catch (ClassCastException e) {
      return null;
    }
    return id;
  }
}
