package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.template.NewStructureTemplate;
import com.atlassian.plugin.ModuleDescriptor;

/**
 * Plugin module for a new-structure template; the label is read from module XML and resolved per
 * request, the icon is a static resource of this module (implemented by the host-version twins
 * NewStructureTemplateModuleDescriptorJ10 / J9 on NewStructureTemplateDescriptorCommon).
 */
public interface NewStructureTemplateModuleDescriptor extends ModuleDescriptor<NewStructureTemplate> {
  /** Always points to "icon.png" in this module's resources, as a relative URL. */
  String getIconPath();

  String getLabel();
}
