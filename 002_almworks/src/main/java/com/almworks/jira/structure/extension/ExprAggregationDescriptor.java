/*
 * Descriptor for a plugin-supplied expression aggregation, read from the module's XML element.
 * init requires an aname attribute, puts it in canonical form and refuses names the aggregation
 * provider already knows, so a plugin cannot replace a built-in aggregation. The documentation
 * link and a set of modifiers are stored for later lookup.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.expr.ExprAggregation;
import com.almworks.jira.structure.expr.ExtensibleExprAggregationProvider;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Element;

public final class ExprAggregationDescriptor extends AbstractJiraModuleDescriptor<ExprAggregation> {
  /**
   * Consulted during init only, to detect clashes with aggregations the provider already has.
   */
  private final ExtensibleExprAggregationProvider myAggregationProvider;
  private String myAggregationName;
  private String myDocumentationUrl;
  /**
   * Stays empty until init sets it.
   */
  private Set<String> myModifiers = Collections.emptySet();

  public ExprAggregationDescriptor(JiraAuthenticationContext authenticationContext,
      ModuleFactory moduleFactory, ExtensibleExprAggregationProvider aggregationProvider)
  {
    super(authenticationContext, moduleFactory);
    myAggregationProvider = aggregationProvider;
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    String aname = element.attributeValue("aname");
    if (aname == null)
      throw new PluginParseException("missing expr aggregation name");
    // The clash check runs on the canonical form, so spelling variants that canonicalName maps to
    // the same name count as one.
    aname = ExprExecutorUtil.canonicalName(aname);
    // Any existing info for the name counts as a clash; the exception aborts loading this module.
    if (myAggregationProvider.getAggregationInfo(aname) != null)
      throw new PluginParseException("cannot override default aggregation name " + aname);
    myAggregationName = aname;
    myDocumentationUrl = element.attributeValue("documentation-url");
    // Copying into a HashSet drops duplicate modifier entries.
    myModifiers = new HashSet<>(Util.getStringList(element, "modifiers"));
  }

  public String getAggregationName() {
    return myAggregationName;
  }

  public String getDocumentationUrl() {
    return myDocumentationUrl;
  }

  public Set<String> getModifiers() {
    return myModifiers;
  }
}
