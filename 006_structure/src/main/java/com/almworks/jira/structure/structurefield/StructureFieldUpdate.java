package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.ErrorCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A new value for one field of a generic item; null clears the field.
 */
public class StructureFieldUpdate<T> {
  @NotNull
  private final StructureField<T> myField;
  @Nullable
  private final T myValue;

  /**
   * The value is taken as the field's type; callers that hold a field of unknown type check the type first.
   */
  @SuppressWarnings("unchecked")
  public StructureFieldUpdate(@NotNull StructureField<T> field, @Nullable Object value) {
    myField = field;
    // Because of erasure, this cast never fails here. A value of the wrong type fails later, with
    // a ClassCastException where it is used as T.
    myValue = (T) value;
  }

  /**
   * Parses the inline editor's input for the field; on a parse error adds it to the errors under the field id and returns null.
   */
  @Nullable
  public static <T> StructureFieldUpdate<T> fromEditorValue(@Nullable Object input, @NotNull StructureField<T> field,
    @NotNull ErrorCollection errors)
  {
    // A parse error creates no update, so the caller must check errors rather than read the null
    // as a cleared field.
    Response<T> parsed = field.getType().parseEditorValue(input, field);
    if (parsed.isError()) {
      addError(errors, field, parsed.getError());
      return null;
    }
    // A parse that succeeds with a null value still gives an update, and that update clears the
    // field.
    return new StructureFieldUpdate<>(field, parsed.getValue());
  }

  @NotNull
  public StructureField<T> getField() {
    return myField;
  }

  @Nullable
  public T getValue() {
    return myValue;
  }

  /**
   * The value in the form the field's editor gives it (as {@link #fromEditorValue} reads it back).
   */
  @Nullable
  public Object getEditorValue() {
    return myField.getType().getEditorValue(myValue);
  }

  /**
   * The value as stored in the item's parameters.
   */
  @Nullable
  public String serialize() {
    return myField.getType().serializeValue(myValue);
  }

  /**
   * Checks the value against the config and gives the stored form of the value, or the error.
   */
  @NotNull
  public Response<String> validate(@NotNull StructureFieldConfig config) {
    // The stored form is made from the value validation returns, which may differ from myValue.
    return myField.getType().validateWithConfig(myValue, myField, config).map(v -> myField.getType().serializeValue(v));
  }

  /**
   * Checks the value against the config; an error goes to the errors under the field id.
   */
  public void validate(@NotNull StructureFieldConfig config, @NotNull ErrorCollection errors) {
    // Here the stored form is thrown away; only an error counts.
    Response<String> response = validate(config);
    if (response.isError()) {
      addError(errors, myField, response.getError());
    }
  }

  private static void addError(ErrorCollection errors, StructureField<?> field, I18nText error) {
    // The message is translated for the current user and keyed by field id, so it shows against
    // that field.
    errors.addError(field.getId(),
      ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(error.getI18nKey(), error.getArguments()));
  }

  @Override
  public String toString() {
    return "StructureFieldUpdate{" + myField.getId() + "=" + myValue + '}';
  }
}
