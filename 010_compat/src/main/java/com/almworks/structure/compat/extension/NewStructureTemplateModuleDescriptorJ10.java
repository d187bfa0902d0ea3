/*
 * Describes a new-structure template module by supplying its icon path and label through
 * NewStructureTemplateDescriptorCommon. The web resource URL provider received at construction is
 * kept until init, which passes it to the helper along with the wrapped module element. Both
 * getters depend on init having run.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.template.NewStructureTemplate;
import com.almworks.jira.structure.extension.NewStructureTemplateModuleDescriptor;
import com.almworks.structure.compat.webresource.WebResourceUrlProviderBridge;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;

public class NewStructureTemplateModuleDescriptorJ10 extends AbstractJiraModuleDescriptor<NewStructureTemplate>
  implements NewStructureTemplateModuleDescriptor
{
  /**
   * Held from construction because the helper needs it, but the helper can only be built once init
   * supplies the element.
   */
  private final WebResourceUrlProviderBridge myUrlProvider;
  private volatile NewStructureTemplateDescriptorCommon myDescriptorCommon;

  protected NewStructureTemplateModuleDescriptorJ10(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory,
    WebResourceUrlProviderBridge urlProvider)
  {
    super(authenticationContext, moduleFactory);
    myUrlProvider = urlProvider;
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myDescriptorCommon = new NewStructureTemplateDescriptorCommon(myUrlProvider, new ElementDelegateJ10(element));
  }

  @Override
  public String getIconPath() {
    // Passes the descriptor itself to the helper, giving it access to this module's own properties
    // alongside the URL provider.
    return myDescriptorCommon.getIconPath(this);
  }

  @Override
  public String getLabel() {
    //noinspection deprecation
    return myDescriptorCommon.getLabel(getI18nBean());
  }
}
