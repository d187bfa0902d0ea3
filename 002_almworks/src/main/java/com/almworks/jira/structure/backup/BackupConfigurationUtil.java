package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.I18nText;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a backup's app configuration (the projects Structure is enabled in, the app permissions)
 * into this instance's configuration, with projects and subjects resolved as the operation's
 * permission resolver does it; what does not resolve is left out and reported.
 */
public class BackupConfigurationUtil {
  public static void processConfiguration(StructureConfiguration configuration, I18nHelper i18nHelper,
    ErrorsContainerImpl errors, BackupXMLReader.ConfigurationBean bean, PermissionResolver resolver)
  {
    List<I18nText> warnings = new ArrayList<>();
    BackupXMLReader.EnabledProjects enabledProjects = bean.enabledProjects;
    if (enabledProjects != null) {
      // Written only when the backup has it, so a backup without it leaves the current setting.
      if (enabledProjects.all != null) {
        configuration.setEnabledForAllProjects(enabledProjects.all);
      }
      List<Long> projectIds = new ArrayList<>();
      for (BackupXMLReader.ProjectReference project : enabledProjects.projects) {
        Long projectId = resolver.resolveProject(project, warnings::add);
        // A project that does not resolve is left out; the resolver reports it through
        // warnings::add.
        if (projectId != null) projectIds.add(projectId);
      }
      // The picked projects are replaced with the resolved ones, and with an empty list when none
      // resolve.
      configuration.setPickedProjectIds(projectIds);
    }
    for (BackupXMLReader.PluginPermission permission : bean.permissions) {
      StructureAppPermission appPermission = CoreAppPermissions.ALL.stream()
        .filter(p -> p.getKey().equals(permission.name)).findFirst().orElse(null);
      // A permission name no app permission has is reported and skipped, leaving that permission
      // as it is.
      if (appPermission == null) {
        warnings.add(new I18nText("s.admin.restore.configuration.warning.unknown-permission", permission.name));
        continue;
      }
      // As with all projects, an absent value leaves the current setting.
      if (permission.enabledForAnyone != null) {
        configuration.setAllowedForAnyone(appPermission, permission.enabledForAnyone);
      }
      List<PermissionSubject> subjects = new ArrayList<>();
      for (BackupXMLReader.SubjectReference subject : permission.subjects) {
        PermissionSubject resolved = resolver.resolveSubject(subject, warnings::add);
        if (resolved != null) subjects.add(resolved);
      }
      // The subjects are replaced wholesale by the resolved ones.
      configuration.setPermissionSubjects(appPermission, subjects);
    }
    // All warnings go out in one problem report, and only if there is any.
    if (!warnings.isEmpty()) {
      errors.reportProblem(i18nHelper.getText("s.admin.restore.configuration.warning", resolver.texts(warnings)));
    }
  }
}
