/*
 * Plugin module descriptor for export renderer providers. On init it reads the module's XML
 * "column-key" and "export-format" child elements into two string lists. Callers read these
 * through synchronized getters, and both lists are empty until init runs.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.column.export.ExportRendererProvider;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.jetbrains.annotations.NotNull;

public final class ExportRendererProviderDescriptor extends AbstractJiraModuleDescriptor<ExportRendererProvider> {
  private List<String> myColumnKeys = Collections.emptyList();
  private List<String> myExportFormats = Collections.emptyList();

  public ExportRendererProviderDescriptor(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
    super(authenticationContext, moduleFactory);
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    // Both lists are assigned under the instance lock that the getters also take, so readers on
    // other threads see the values set here.
    synchronized(this) {
      myColumnKeys = getStringList(element, "column-key");
      myExportFormats = getStringList(element, "export-format");
    }
  }

  private List<String> getStringList(Element parent, String elementName) {
    // Each child's text is trimmed, and blank texts and non-element entries are dropped; for
    // example, " joined " becomes "joined".
    List elements = parent.elements(elementName);
    if(elements == null || elements.isEmpty())
      return Collections.emptyList();
    List<String> result = new ArrayList<String>(elements.size());
    for(Object e : elements) {
      if(e instanceof Element) {
        String text = ((Element) e).getTextTrim();
        if(StringUtils.isNotEmpty(text))
          result.add(text);
      }
    }
    // The unmodifiable wrapper lets the getters hand the list out directly without copying it.
    return Collections.unmodifiableList(result);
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
