/*
 * Describes a new-structure template module. The web-resource URL bridge given at construction is
 * combined with the parsed XML element into a NewStructureTemplateDescriptorCommon during init,
 * and the icon path and label are read from that helper. The icon path is computed by handing the
 * helper this descriptor itself, while the label is localized through the i18n bean.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.template.NewStructureTemplate;
import com.almworks.jira.structure.extension.NewStructureTemplateModuleDescriptor;
import com.almworks.structure.compat.webresource.WebResourceUrlProviderBridge;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

public class NewStructureTemplateModuleDescriptorJ9 extends AbstractJiraModuleDescriptor<NewStructureTemplate>
  implements NewStructureTemplateModuleDescriptor
{

  /**
   * Held from construction because the helper that needs it is built later, in init.
   */
  private final WebResourceUrlProviderBridge myUrlProvider;
  private volatile NewStructureTemplateDescriptorCommon myDescriptorCommon;

  protected NewStructureTemplateModuleDescriptorJ9(JiraAuthenticationContext authenticationContext,
    ModuleFactory moduleFactory, WebResourceUrlProviderBridge urlProvider)
  {
    super(authenticationContext, moduleFactory);
    myUrlProvider = urlProvider;
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    // The helper is rebuilt on every init call, each time with the same URL bridge.
    myDescriptorCommon = new NewStructureTemplateDescriptorCommon(myUrlProvider, new ElementDelegateJ9(element));
  }

  @Override
  public String getIconPath() {
    return myDescriptorCommon.getIconPath(this);
  }

  @Override
  public String getLabel() {
    return myDescriptorCommon.getLabel(getI18nBean());
  }

}
