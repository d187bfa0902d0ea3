/*
 * Describes an export renderer provider module. init lets the Jira base class parse the XML
 * element, then builds an ExportRendererProviderDescriptorCommon over it. The column-key and
 * export-format getters return what that helper gives. Both getters are synchronized on the
 * descriptor, read the volatile helper field, and need init to have run first.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.extension.ExportRendererProviderDescriptor;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.List;

import org.dom4j.Element;
import org.jetbrains.annotations.NotNull;

public class ExportRendererProviderDescriptorJ9
  extends AbstractJiraModuleDescriptor<ExportRendererProvider>
  implements ExportRendererProviderDescriptor
{
  /**
   * Null until init assigns it; the getters use it unchecked.
   */
  private volatile ExportRendererProviderDescriptorCommon myDescriptorCommon;

  protected ExportRendererProviderDescriptorJ9(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory)
  {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException
  {
    super.init(plugin, element);
    myDescriptorCommon = new ExportRendererProviderDescriptorCommon(new ElementDelegateJ9(element));
  }

  @Override
  public void destroy() {
  }

  @NotNull
  @Override
  public synchronized List<String> getColumnKeys() {
    return myDescriptorCommon.getColumnKeys();
  }

  @NotNull
  @Override
  public synchronized List<String> getExportFormats() {
    return myDescriptorCommon.getExportFormats();
  }

}
