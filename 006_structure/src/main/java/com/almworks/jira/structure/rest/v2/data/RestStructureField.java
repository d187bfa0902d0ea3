/*
 * Flat REST description of a structure field. The two-argument factory fills in the id, the name
 * in the current user's locale, the type and the traits of the option source. The three-argument
 * factory builds on it and adds the required, visible and editable flags from a field
 * configuration. Without a configuration those three flags stay false.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.TypedOptionSource;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestStructureField {
  public String id;
  public String name;
  public String type;
  public boolean required;
  public boolean visible;
  public boolean editable;
  public boolean multiple;
  public boolean searchable;
  public boolean selectable;
  public boolean hasIcons;
  public String placeholder;
  public String spec;


  /**
   * Delegates to the two-argument factory first, then overwrites only the three
   * configuration-dependent flags.
   */
  public static <T> RestStructureField from(@NotNull StructureField<T> field, @Nullable TypedOptionSource<?> source, @NotNull StructureFieldConfig config) {
    RestStructureField restField = from(field, source);
    restField.required = config.isFieldRequired(field);
    restField.visible = config.isFieldVisible(field);
    restField.editable = config.isFieldEditable(field);
    return restField;
  }

  public static <T> RestStructureField from(@NotNull StructureField<T> field, @Nullable TypedOptionSource<?> source) {
    RestStructureField restField = new RestStructureField();
    restField.id = field.getId();
    // Uses the locale of the current user from Jira's authentication context, so the same field
    // can serialize with different names per request.
    restField.name = field.getNameTranslation(JiraComponents.getJiraAuthenticationContext().getLocale());
    restField.type = field.getType().getInfo().getKey();

    // A multi-line text field whose renderer is the Atlassian wiki renderer is reported as
    // "rich-text"; any other renderer keeps the plain type key.
    if (StructureFieldTypeInfo.MULTI_LINE_TEXT.getKey().equals(restField.type)) {
      if ("atlassian-wiki-renderer".equals(field.getProperties().getRendererType())) {
        restField.type = "rich-text";
      }
    }

    restField.multiple = field.getType().isMultiValued();

    // With a null source, searchable, hasIcons and selectable stay false and placeholder and spec
    // stay null.
    if (source != null) {
      restField.searchable = source.isSearchable();
      restField.hasIcons = source.hasIcons();
      restField.placeholder = source.getPlaceholder();
      restField.spec = StructureUtil.toJson(source.getSpec());
      restField.selectable = source.isSelectable();
    }
    return restField;
  }
}
