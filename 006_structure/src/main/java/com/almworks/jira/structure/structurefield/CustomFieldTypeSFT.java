/*
 * Adapts a Jira custom field type to the structure field type contract. Values are stored through
 * the custom field type's database conversions, which are called by method name through a helper.
 * Typed text is parsed by the custom field type and then re-serialized into that stored form.
 * Properties are kept as JSON of StructureFieldPropertiesImpl. View and edit output go through the
 * render helper using the custom field type's velocity templates.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.plugin.workflow.JiraWorkflowPluginConstants;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFieldTypeSFT<T> implements StructureFieldType<T> {

  private static final Logger log = LoggerFactory.getLogger(CustomFieldTypeSFT.class);

  @NotNull
  private final StructureFieldTypeInfo<T> myInfo;
  @NotNull
  private final CustomFieldType<T, T> myCustomFieldType;
  @NotNull
  private final StructureFieldRenderHelper myStructureFieldRenderHelper;

  public CustomFieldTypeSFT(@NotNull StructureFieldTypeInfo<T> info, @NotNull CustomFieldType<T, T> customFieldType,
      @NotNull StructureFieldRenderHelper structureFieldRenderHelper)
  {
    myInfo = info;
    myCustomFieldType = customFieldType;
    myStructureFieldRenderHelper = structureFieldRenderHelper;
  }

  @Override
  @NotNull
  public StructureFieldTypeInfo<T> getInfo() {
    return myInfo;
  }

  @Nullable
  @Override
  public String serializeValue(@Nullable T value) {
    // Null is handled here without calling the custom field type. Any failure of the call is
    // logged and also returns null, so callers can't tell a failed serialization from an absent
    // value.
    if (value == null) {
      return null;
    }
    try {
      return (String) CommonHacks.callMethod(myCustomFieldType, "getDbValueFromObject", Object.class, value);
    } catch (Exception e) {
      log.warn("Error calling CustomFieldType.getDbValueFromObject", e);
      return null;
    }
  }

  @Nullable
  @Override
  public T deserializeValue(@Nullable String text) {
    // Blank text, including text that is only whitespace, means no value. FieldValidationException
    // is rethrown so that invalid stored text reaches the caller; any other failure is logged and
    // gives null.
    if (StringUtils.isBlank(text)) {
      return null;
    }
    try {
      // (?) getObjectFromDbValue doesn't have to return T, but it usually does
      return (T) CommonHacks.callMethod(myCustomFieldType, "getObjectFromDbValue", Object.class, text);
    } catch (FieldValidationException e) {
      throw e;
    } catch (Exception e) {
      log.warn("Error calling CustomFieldType.getObjectFromDbValue", e);
      return null;
    }
  }

  @NotNull
  @Override
  public Response<String> validateText(@Nullable String text, @NotNull StructureField<T> field) {
    if (StringUtils.isBlank(text)) {
      return Response.value(null);
    }
    // Parses the user's text with the custom field type, then returns the serialized storage form
    // rather than the text as typed. Only FieldValidationException becomes an error response;
    // other runtime exceptions propagate.
    try {
      T value = myCustomFieldType.getSingularObjectFromString(text);
      return Response.value(serializeValue(value));
    } catch (FieldValidationException ex) {
      return Response.error(ex.getLocalizedMessage());
    }
  }

  @Nullable
  @Override
  public String serializeProperties(@NotNull StructureFieldProperties properties)
    throws IllegalArgumentException
  {
    // Only StructureFieldPropertiesImpl is written as JSON; any other implementation, such as
    // NoProperties, serializes to null.
    if (properties instanceof StructureFieldPropertiesImpl) {
      return StructureUtil.toJson(properties);
    }
    return null;
  }

  @NotNull
  @Override
  public StructureFieldProperties deserializeProperties(@Nullable String text) throws IllegalArgumentException {
    StructureFieldPropertiesImpl props = StructureUtil.fromJson(text, StructureFieldPropertiesImpl.class);
    // Maps a null parse result to NoProperties.INSTANCE so that callers never receive null.
    return props == null ? NoProperties.INSTANCE : props;
  }

  @Nullable
  @Override
  public String getViewText(@Nullable T value, @NotNull StructureField<T> field) {
    return myStructureFieldRenderHelper.convertToText(value, myCustomFieldType);
  }

  @NotNull
  @Override
  public String getViewHtml(@Nullable T value, @NotNull StructureField<T> field) {
    // Uses the "column-view" velocity template when the custom field type's plugin descriptor
    // declares one, and otherwise falls back to "view".
    String template = myCustomFieldType.getDescriptor().getResourceDescriptor(JiraWorkflowPluginConstants.RESOURCE_TYPE_VELOCITY, "column-view") != null
        ? "column-view" : "view";
    return myStructureFieldRenderHelper.render(value, field, myCustomFieldType, template);
  }

  @NotNull
  @Override
  public String getEditHtml(@Nullable T value, @NotNull StructureField<T> field) {
    // The edit template receives the string from getExternalEditorValue, not the typed value.
    return myStructureFieldRenderHelper.render(getExternalEditorValue(value, field), field, myCustomFieldType, "edit");
  }

  @Nullable
  @Override
  public String getExternalEditorValue(@Nullable T value, @NotNull StructureField<T> field) {
    return myCustomFieldType.getStringFromSingularObject(value);
  }
}
