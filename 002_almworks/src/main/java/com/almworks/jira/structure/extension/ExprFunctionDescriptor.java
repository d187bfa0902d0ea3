/*
 * Descriptor for a plugin-supplied expression function, read from the module's XML element. init
 * demands an fname attribute, converts it to canonical form and rejects any name for which the
 * function provider reports a default function, so built-ins cannot be overridden. The canonical
 * name and an optional documentation link are then exposed through getters.
 */
package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExtensibleExprFunctionProvider;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

public final class ExprFunctionDescriptor extends AbstractJiraModuleDescriptor<ExprFunction> {
  /**
   * Used in init only, to test the name against the provider's default functions.
   */
  private final ExtensibleExprFunctionProvider myFunctionProvider;
  private String myFunctionName;
  private String myDocumentationUrl;

  public ExprFunctionDescriptor(JiraAuthenticationContext authenticationContext,
      ModuleFactory moduleFactory, ExtensibleExprFunctionProvider functionProvider)
  {
    super(authenticationContext, moduleFactory);
    myFunctionProvider = functionProvider;
  }

  @Override
  public void init(Plugin plugin, Element element) throws PluginParseException {
    super.init(plugin, element);
    String fname = element.attributeValue("fname");
    if (fname == null)
      throw new PluginParseException("missing expr function name");
    // Canonicalizing before the check makes the comparison and the stored name use the same form.
    fname = ExprExecutorUtil.canonicalName(fname);
    if (myFunctionProvider.hasDefaultFunction(fname))
      throw new PluginParseException("cannot override default function name " + fname);
    myFunctionName = fname;
    // Absent attribute leaves the link null.
    myDocumentationUrl = element.attributeValue("documentation-url");
  }

  public String getFunctionName() {
    return myFunctionName;
  }

  public String getDocumentationUrl() {
    return myDocumentationUrl;
  }
}
