/*
 * Contract for a field type over values of T: it converts them to and from stored strings, editor
 * input and display forms (text, HTML, Excel, edit HTML), and it handles property JSON, value
 * resolution and configuration checks. The nullability annotations say which conversions accept or
 * return null. Parsing, resolution and validation return Response, so a failure comes back as an
 * error in the result instead of an exception.
 */
package com.almworks.jira.structure.structurefield.internalapi;

import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.util.Response;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StructureFieldType<T> {
  @NotNull
  StructureFieldTypeInfo<T> getInfo();

  @Nullable
  String serializeValue(@Nullable T value);

  @Nullable
  T deserializeValue(@Nullable String text);

  @NotNull
  Response<T> parseEditorValue(@Nullable Object input, @NotNull StructureField<T> field);

  /**
   * Declared to throw IllegalArgumentException, and it may return null when there is nothing to
   * serialize.
   */
  @Nullable
  String serializeProperties(@NotNull StructureFieldProperties properties) throws IllegalArgumentException;

  /**
   * Never returns null, even for null text.
   */
  @NotNull
  StructureFieldProperties deserializeProperties(@Nullable String text) throws IllegalArgumentException;

  @Nullable
  String getViewText(@Nullable T value);

  @NotNull
  String getViewHtml(@Nullable T value, @NotNull StructureField<T> field);

  @NotNull
  String getViewExcel(@Nullable T value, @NotNull StructureField<T> field);

  @NotNull
  String getEditHtml(@Nullable T value, @NotNull StructureField<T> field, @NotNull StructureFieldConfig config);

  @Nullable
  Object getEditorValue(@Nullable T value);

  /**
   * The object to substitute where details fields expect the value corresponding to each {@link StructureFieldType}.
   */
  @Nullable
  Object getDetailsEditorValue(@Nullable T value);

  @Nullable
  String getOptionSourceKey();

  /**
   * Extracts field value for resolution from serialized to string field
   */
  @NotNull
  Map<String, Object> getSerializedToResolutionFieldValue(T value,
      StructureField<T> field,
      StructureFieldConfig config);
  /**
   * Returns a Response, so a value that cannot be resolved is reported as an error instead of
   * being thrown.
   */
  @NotNull
  Response<T> resolveFieldValue(Map<String, Object> valueMappings,
      String serializedFieldValue,
      StructureField<T> field,
      StructureFieldConfig config);

  @Nullable
  Object getExtendedValue(@Nullable T value, @NotNull StructureFieldValueContext context);

  @NotNull
  ValueFormat<?> getExtendedValueFormat();

  /**
   * Tells whether the values of this type are tied to items, as seen through its extended value
   * format.
   */
  boolean isItemBasedFieldType();

  @NotNull
  Response<T> validateWithConfig(@Nullable T value, @NotNull StructureField<T> field, @NotNull StructureFieldConfig config);

  /**
   * Reports whether a field of this type holds a list of values.
   */
  boolean isMultiValued();
}
