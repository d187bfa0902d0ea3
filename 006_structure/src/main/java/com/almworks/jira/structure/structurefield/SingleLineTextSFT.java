/*
 * Handles single-line text by wrapping a CustomFieldTypeSFT built over a Jira text custom field
 * type. Storage, validation, properties, editing and the external editor value are delegated to
 * that wrapper. View text and view HTML are produced here from the raw string.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.opensymphony.util.TextUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All internal methods use plain String to represent the field value (without any special processing).
 */
public class SingleLineTextSFT implements StructureFieldType<String> {

  private final CustomFieldTypeSFT<String> mySingleLineCustomFieldType;

  public SingleLineTextSFT(CustomFieldType<String, String> textCustomFieldType,
      StructureFieldRenderHelper renderHelper)
  {
    // The wrapper is given the fixed SINGLE_LINE_TEXT info, which is also what getInfo returns.
    mySingleLineCustomFieldType = new CustomFieldTypeSFT<>(StructureFieldTypeInfo.SINGLE_LINE_TEXT, textCustomFieldType, renderHelper);
  }

  @NotNull
  @Override
  public StructureFieldTypeInfo<String> getInfo() {
    return StructureFieldTypeInfo.SINGLE_LINE_TEXT;
  }

  @Nullable
  @Override
  public String serializeValue(@Nullable String value) {
    // Because this delegates to the wrapper, a failed database conversion is logged there and
    // comes back as null.
    return mySingleLineCustomFieldType.serializeValue(value);
  }

  @Nullable
  @Override
  public String deserializeValue(@Nullable String text) {
    return mySingleLineCustomFieldType.deserializeValue(text);
  }

  @NotNull
  @Override
  public Response<String> validateText(@Nullable String text, @NotNull StructureField<String> field) {
    return mySingleLineCustomFieldType.validateText(text, field);
  }

  @Nullable
  @Override
  public String serializeProperties(@NotNull StructureFieldProperties properties) throws IllegalArgumentException {
    return mySingleLineCustomFieldType.serializeProperties(properties);
  }

  @NotNull
  @Override
  public StructureFieldProperties deserializeProperties(@Nullable String text) throws IllegalArgumentException {
    return mySingleLineCustomFieldType.deserializeProperties(text);
  }

  @Nullable
  @Override
  public String getViewText(@Nullable String value, @NotNull StructureField<String> field) {
    // The stored string is shown unchanged, without using the custom field type's renderer.
    return value;
  }

  @NotNull
  @Override
  public String getViewHtml(@Nullable String value, @NotNull StructureField<String> field) {
    // TextUtils.htmlEncode escapes HTML special characters so the value shows as text.
    return TextUtils.htmlEncode(value);
  }

  @NotNull
  @Override
  public String getEditHtml(@Nullable String value, @NotNull StructureField<String> field) {
    // Rendered by the wrapper with the custom field type's "edit" template.
    return mySingleLineCustomFieldType.getEditHtml(value, field);
  }

  @Nullable
  @Override
  public Object getExternalEditorValue(@Nullable String value, @NotNull StructureField<String> field) {
    return mySingleLineCustomFieldType.getExternalEditorValue(value, field);
  }
}
