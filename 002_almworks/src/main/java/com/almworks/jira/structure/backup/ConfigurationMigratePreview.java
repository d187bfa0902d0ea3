package com.almworks.jira.structure.backup;

import java.util.ArrayList;
import java.util.List;

/**
 * What a backup holds of the plug-in's configuration (enabled projects, plug-in permissions), shown before a
 * migration is chosen. Empty when the backup has no configuration section.
 */
public class ConfigurationMigratePreview {
  private boolean myHasConfiguration;
  private boolean myAllProjects;
  private final List<String> myProjectKeys = new ArrayList<>();
  private final List<String> myPermissionNames = new ArrayList<>();

  /**
   * An empty preview: hasConfiguration is false and both lists stay empty.
   */
  public ConfigurationMigratePreview() {
  }

  ConfigurationMigratePreview(BackupXMLReader.ConfigurationBean configuration) {
    myHasConfiguration = true;
    BackupXMLReader.EnabledProjects enabledProjects = configuration.enabledProjects;
    // Without enabled projects, no keys are listed and isAllProjects stays false.
    if (enabledProjects != null) {
      // A missing "all" flag counts as not all projects.
      myAllProjects = Boolean.TRUE.equals(enabledProjects.all);
      for (BackupXMLReader.ProjectReference project : enabledProjects.projects) {
        myProjectKeys.add(project.key);
      }
    }
    for (BackupXMLReader.PluginPermission permission : configuration.permissions) {
      myPermissionNames.add(permission.name);
    }
  }

  public boolean hasConfiguration() {
    return myHasConfiguration;
  }

  public boolean isAllProjects() {
    return myAllProjects;
  }

  /**
   * The preview's own list is returned, not a copy.
   */
  public List<String> getProjectKeys() {
    return myProjectKeys;
  }

  public List<String> getPermissionNames() {
    return myPermissionNames;
  }
}
