/*
 * Renders a Structure field value through a Jira custom field type's Velocity template. A
 * parameter map is built in two steps: addDefaultVelocityParams supplies Jira's default context
 * plus edit-issue field parameters for the value, then addCustomFieldVelocityParams adds type
 * parameters, every project id and, when the field has a renderer type, renderer data.
 * render(value, field, type, template) runs both steps in that order and passes the map to the
 * type descriptor's getHtml, while the other render overload applies a prepared map to a template
 * file. Two nested classes give templates only the getters they read for the field and its layout
 * item.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.rest.v1.IssueFieldsPseudoAction;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.plugin.renderer.JiraRendererModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class StructureFieldRenderHelper {
  private final ValueTextConverter myTextConverter;
  private final StructurePluginHelper myStructurePluginHelper;
  private final ProjectManager myProjectManager;
  private final VelocityRequestContextFactory myVelocityContextFactory;
  private final VelocityTemplatingEngine myTemplatingEngine;
  private final RendererManager myRendererManager;

  public StructureFieldRenderHelper(ValueTextConverter textConverter, StructurePluginHelper structurePluginHelper,
    ProjectManager projectManager, VelocityRequestContextFactory velocityContextFactory,
    VelocityTemplatingEngine templatingEngine, RendererManager rendererManager)
  {
    myTextConverter = textConverter;
    myStructurePluginHelper = structurePluginHelper;
    myProjectManager = projectManager;
    myVelocityContextFactory = velocityContextFactory;
    myTemplatingEngine = templatingEngine;
    myRendererManager = rendererManager;
  }

  /**
   * Jira's default Velocity values for the authenticated user go in first. Then come the values
   * CustomFieldUtils.buildParams derives from value under an edit-issue pseudo action. No issue,
   * field or config is passed, and any key that both sets share ends up with the buildParams
   * value.
   */
  public void addDefaultVelocityParams(Map<String, Object> params, Object value) {
    params.putAll(myVelocityContextFactory.getDefaultVelocityParams(new HashMap<>(),
      myStructurePluginHelper.getAuthenticationContext()));
    final IssueFieldsPseudoAction action = new IssueFieldsPseudoAction(IssueOperations.EDIT_ISSUE_OPERATION,
      myStructurePluginHelper);
    final Map<String, Object> displayParams = IssueFieldsPseudoAction.createDisplayParams();
    params.putAll(CustomFieldUtils.buildParams(null, null, null, null, value, action.getFieldValuesHolder(), action,
      displayParams));
  }

  /**
   * Type parameters are fetched with no field, issue or layout. Project ids are marked as not
   * required, yet all projects are still listed. Renderer entries are added only when the
   * properties are a StructureFieldPropertiesImpl with a non-null rendererType, and only then is
   * the customField wrapper flagged renderable.
   */
  public void addCustomFieldVelocityParams(Map<String, Object> params, StructureField<?> field, CustomFieldType<?, ?> type) {
    params.putAll(type.getVelocityParameters(null, null, null));
    params.put(CustomFieldUtils.getParamKeyRequireProjectIds(), Boolean.FALSE);
    params.put("projectIdList", myProjectManager.getProjects()
      .stream().map(Project::getId).collect(Collectors.toList()));

    boolean renderable = false;
    if (field.getProperties() instanceof StructureFieldPropertiesImpl) {
      StructureFieldPropertiesImpl props = (StructureFieldPropertiesImpl) field.getProperties();
      if (props.rendererType != null) {
        JiraRendererModuleDescriptor descriptor = myRendererManager.getRendererForType(props.rendererType)
          .getDescriptor();
        params.put("rendererDescriptor", descriptor);
        params.put("rendererParams", new HashMap<>());
        // Gives templates that read issue.key an empty value when no real issue exists.
        params.put("issue", Collections.singletonMap("key", ""));
        params.put("fieldLayoutItem", new FakeFieldLayoutItem(props.rendererType));
        renderable = true;
      }
    }

    // Written last, so this wrapper replaces any customField entry that earlier params put into
    // the map.
    params.put("customField", new StructureFieldWrapper(field, renderable));
    params.put("inputField", field.getId());
  }

  public String convertToText(Object value, CustomFieldType<?, ?> customFieldType) {
    // Passes null as the converter's third argument.
    return myTextConverter.getText(customFieldType, value, null);
  }

  public String render(Map<String, Object> velocityParams, String fullPath) {
    //noinspection deprecation
    final TemplateSource source = TemplateSources.file(fullPath);
    return myTemplatingEngine.render(source).applying(velocityParams).asHtml();
  }

  /**
   * Render field value using cf type renderer
   */
  public String render(Object value, StructureField<?> field, CustomFieldType<?, ?> type, String template) {
    final Map<String, Object> params = new HashMap<>();
    // Defaults go in first so the custom field parameters added next can override any keys they
    // share.
    addDefaultVelocityParams(params, value);
    addCustomFieldVelocityParams(params, field, type);
    return type.getDescriptor().getHtml(template, params);
  }

  @SuppressWarnings("unused") // fields used in templates
  public static class StructureFieldWrapper {
    private final String myId;
    private final String myName;
    private final boolean myRenderable;

    private StructureFieldWrapper(StructureField<?> field, boolean renderable) {
      // Reads the field's id and name once, at construction.
      this(field.getId(), field.getName(), renderable);
    }

    private StructureFieldWrapper(String id, String name, boolean renderable) {
      myId = id;
      myName = name;
      myRenderable = renderable;
    }

    public String getId() {
      return myId;
    }

    public String getName() {
      return myName;
    }

    public String getDescription() {
      return "";
    }

    public boolean isRenderable() {
      return myRenderable;
    }
  }

  /**
   * Stand-in for a field layout item that exposes only the members read by the templates
   */
  @SuppressWarnings("unused") // fields used in templates
  public static class FakeFieldLayoutItem {
    /**
     * Never null in practice, because addCustomFieldVelocityParams creates this item only when the
     * properties' rendererType is set.
     */
    private final String myRendererType;

    private FakeFieldLayoutItem(String rendererType) {
      myRendererType = rendererType;
    }

    public String getFieldDescription() {
      return "";
    }

    public String getRawFieldDescription() {
      return "";
    }

    /**
     * Templates always see the field as visible and optional, since nothing here is tied to a real
     * layout.
     */
    public boolean isHidden() {
      return false;
    }

    public boolean isRequired() {
      return false;
    }

    public String getRendererType() {
      return myRendererType;
    }
  }
}
