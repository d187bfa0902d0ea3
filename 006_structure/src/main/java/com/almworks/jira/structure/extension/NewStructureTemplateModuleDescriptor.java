package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.template.NewStructureTemplate;
import com.almworks.jira.structure.util.ResourcedText;
import com.almworks.structure.compat.webresource.UrlModeBridge;
import com.almworks.structure.compat.webresource.WebResourceUrlProviderBridge;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

/**
 * Plugin module for a new-structure template; the label is read from module XML and resolved per
 * request, the icon is a static resource of this module.
 */
public class NewStructureTemplateModuleDescriptor extends AbstractJiraModuleDescriptor<NewStructureTemplate> {
  private final WebResourceUrlProviderBridge myUrlProvider;
  private ResourcedText myLabel;

  public NewStructureTemplateModuleDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory,
    WebResourceUrlProviderBridge urlProvider)
  {
    super(authenticationContext, moduleFactory);
    myUrlProvider = urlProvider;
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    // Label comes from a child element named "label", with optional "key" attribute; missing
    // element gives an empty label, not an error.
    myLabel = ResourcedText.configuredText(element, "label");
  }

  public String getIconPath() {
    // Always points to "icon.png" in this module's resources, as a relative URL.
    return myUrlProvider.getStaticPluginResourceUrl(this, "icon.png", UrlModeBridge.RELATIVE);
  }

  public String getLabel() {
    return myLabel.getText(getI18nBean());
  }
}
