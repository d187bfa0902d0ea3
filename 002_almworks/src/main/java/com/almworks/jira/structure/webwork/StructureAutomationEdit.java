package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.util.collect.CompositeMap;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.elements.ResourceDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

import webwork.action.ResultException;
import webwork.action.ServletActionContext;

/**
 * Base of the dialogs that configure an automation module (generators, effectors): the form that the module type
 * adds under the module's own form, and the new module's parameters written back as JSON.
 */
public abstract class StructureAutomationEdit extends StructureActionSupport {
  private final PluginAccessor myPluginAccessor;
  private final VelocityTemplatingEngine myVelocityEngine;
  private final VelocityRequestContextFactory myVelocityContextFactory;

  protected StructureAutomationEdit(StructurePluginHelper helper, PluginAccessor pluginAccessor,
    VelocityTemplatingEngine velocityEngine, VelocityRequestContextFactory velocityContextFactory)
  {
    super(helper);
    myPluginAccessor = pluginAccessor;
    myVelocityEngine = velocityEngine;
    myVelocityContextFactory = velocityContextFactory;
  }

  /**
   * The module type's optional velocity "form" resource, rendered with the form's parameters and the host's default
   * velocity parameters; "" when the type has no such resource.
   */
  protected String getPlatformFormHtml(String moduleTypeKey, Map<String, Object> formParams) {
    // The full key is the plug-in key, ":" and the type key, e.g. "x" becomes
    // "com.almworks.jira.structure:x"; a type the accessor does not know gives "".
    ModuleDescriptor<?> typeDescriptor = myPluginAccessor.getPluginModule("com.almworks.jira.structure:" + moduleTypeKey);
    if (typeDescriptor == null) return "";
    ResourceDescriptor resource = typeDescriptor.getResourceDescriptor("velocity", "form");
    // A form resource with a missing or blank location also gives "", so no template path is ever
    // made from the key and "/" alone.
    if (resource == null || StringUtils.isBlank(resource.getLocation())) return "";
    Map<String, Object> defaultParams = myVelocityContextFactory.getDefaultVelocityParams(formParams, ComponentAccessor.getJiraAuthenticationContext());
    // The template path is the module's complete key, "/", then the resource location.
    TemplateSource source = TemplateSources.file(typeDescriptor.getCompleteKey() + "/" + resource.getLocation());
    // The template sees the form's parameters and the default velocity parameters together, as one
    // map.
    return myVelocityEngine.render(source).applying(CompositeMap.of(formParams, defaultParams)).asHtml();
  }

  /**
   * Writes the JSON as the response; a failed write is the action's error, with the message made from the
   * exception's.
   */
  protected void writeJSONToResponse(String json, Function<String, String> errorMessage) throws ResultException {
    HttpServletResponse response = ServletActionContext.getResponse();
    // The charset has to be set before getWriter is called, or the writer would not encode in
    // UTF-8.
    response.setContentType("application/json;charset=UTF-8");
    try {
      // Of these calls only getWriter declares IOException; PrintWriter's write and flush throw
      // none.
      PrintWriter writer = response.getWriter();
      writer.write(json);
      writer.flush();
    } catch (IOException e) {
      throw new ResultException(ERROR, errorMessage.apply(e.getLocalizedMessage()));
    }
  }
}
