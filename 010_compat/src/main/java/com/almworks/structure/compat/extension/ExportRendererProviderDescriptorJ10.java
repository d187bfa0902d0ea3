/*
 * Exposes the column keys and export formats declared in an export renderer provider module's XML.
 * init runs the framework's init first, then builds an ExportRendererProviderDescriptorCommon over
 * the wrapped element. Both getters read from that helper, so they are only usable once init has
 * run.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.extension.ExportRendererProviderDescriptor;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ExportRendererProviderDescriptorJ10 extends AbstractJiraModuleDescriptor<ExportRendererProvider> implements ExportRendererProviderDescriptor {
  /**
   * Volatile so the helper assigned in init is visible to whichever thread calls the getters; it
   * stays null until init runs.
   */
  private volatile ExportRendererProviderDescriptorCommon myDescriptorCommon;

  protected ExportRendererProviderDescriptorJ10(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    myDescriptorCommon = new ExportRendererProviderDescriptorCommon(new ElementDelegateJ10(element));
  }

  /**
   * Replaces the inherited destroy with an empty body, so nothing runs here when the module is
   * torn down.
   */
  @Override
  public void destroy() {
    // nothing yet
  }

  @NotNull
  @Override
  public List<String> getColumnKeys() {
    return myDescriptorCommon.getColumnKeys();
  }

  @NotNull
  @Override
  public List<String> getExportFormats() {
    return myDescriptorCommon.getExportFormats();
  }
}
