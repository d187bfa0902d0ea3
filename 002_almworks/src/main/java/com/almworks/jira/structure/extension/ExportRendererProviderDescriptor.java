/*
 * Descriptor for export renderer providers that records which column keys and export formats the
 * provider declares in its XML. Both lists start empty and are replaced in init by the values of
 * the named child elements.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.jetbrains.annotations.NotNull;

public final class ExportRendererProviderDescriptor extends AbstractJiraModuleDescriptor<ExportRendererProvider> {

  private List<String> myColumnKeys = Collections.emptyList();
  private List<String> myExportFormats = Collections.emptyList();

  public ExportRendererProviderDescriptor(JiraAuthenticationContext authenticationContext,
    ModuleFactory moduleFactory)
  {
    super(authenticationContext, moduleFactory);
  }

  /**
   * Empty body; the superclass destroy is not called.
   */
  public void destroy() {
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    // The lists are assigned under the same monitor the synchronized getters use, so a reader on
    // another thread sees both new lists.
    synchronized (this) {
      myColumnKeys = Util.getStringList(element, "column-key");
      myExportFormats = Util.getStringList(element, "export-format");
    }
  }

  @NotNull
  public synchronized List<String> getColumnKeys() {
    return myColumnKeys;
  }

  @NotNull
  public synchronized List<String> getExportFormats() {
    return myExportFormats;
  }
}
