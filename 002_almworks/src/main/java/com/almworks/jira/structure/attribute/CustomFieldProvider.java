/*
 * Supplies loaders for "customfield" attribute specs, which read a Jira custom field's value from
 * an issue through the field's REST JSON form. The provider resolves the field from the spec's
 * "fieldId" parameter. It picks a number loader when the field's JSON schema type is number, date
 * or datetime, or when its searcher is a number searcher, and a text loader for every other field.
 * A null result means this provider does not handle the spec.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.column.AttributeContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.attribute.loader.IssueAttributeLoader;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.ExactNumberSearcher;
import com.atlassian.jira.issue.customfields.searchers.NumberRangeSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.JsonType;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomFieldProvider implements AttributeLoaderProvider {
  private final CustomFieldManager myCustomFieldManager;

  public CustomFieldProvider(CustomFieldManager customFieldManager) {
    myCustomFieldManager = customFieldManager;
  }

  @Override
  @Nullable
  @SuppressWarnings("unchecked")
  public AttributeLoader<?> createAttributeLoader(AttributeSpec<?> spec,@NotNull AttributeContext context)
    throws StructureColumnException
  {
    if (!AttributeUtil.CUSTOMFIELD.equals(spec.getId())) {
      return null;
    }
    // A spec built by AttributeUtil from "customfield_10010" carries 10010 here; a zero id gives
    // no loader.
    long fieldId = new SpecParams(spec.getParams()).getLong(AttributeUtil.CUSTOMFIELD_FIELD_ID);
    if (fieldId == 0) {
      return null;
    }
    CustomField field = myCustomFieldManager.getCustomFieldObject(fieldId);
    if (field == null) {
      return null;
    }
    CustomFieldSearcher searcher = field.getCustomFieldSearcher();
    JsonType fieldSchema = field.getJsonSchema();
    String fieldType = fieldSchema.getType();
    // Date and datetime fields count as numeric, so they go through the number loader and come out
    // as millisecond timestamps.
    boolean numeric = "number".equals(fieldType) || "date".equals(fieldType) || "datetime".equals(fieldType)
        || searcher instanceof NumberRangeSearcher || searcher instanceof ExactNumberSearcher;
    // spec.as retypes the spec to the chosen format, so the loader's declared format matches the
    // type of value it produces.
    return numeric
      ? new CustomFieldNumberLoader(spec.as(ValueFormat.NUMBER), field)
      : new CustomFieldTextLoader(spec.as(ValueFormat.TEXT), field);
  }

  private class CustomFieldTextLoader extends IssueAttributeLoader<String> {
    private final CustomField myField;

    public CustomFieldTextLoader(AttributeSpec<String> spec, CustomField field) {
      super(spec);
      myField = field;
    }

    @Override
    protected AttributeValue<String> getValue(Issue item, Context context) {
      FieldJsonRepresentation value = myField.getJsonFromIssue(item, false, null);
      JsonData data = value == null ? null : value.getStandardData();
      // Any step in this chain can be null (no JSON representation, no standard data, or no string
      // form), and each of these cases yields undefined rather than an empty string.
      String s = data == null ? null : data.asString();
      return s == null ? AttributeValue.<String>undefined() : AttributeValue.of(String.valueOf(s));
    }
  }

  private class CustomFieldNumberLoader extends IssueAttributeLoader<Number> {
    private final CustomField myField;

    public CustomFieldNumberLoader(AttributeSpec<Number> spec, CustomField field) {
      super(spec);
      myField = field;
    }

    @Override
    protected AttributeValue<Number> getValue(Issue item, Context context) {
      FieldJsonRepresentation value = myField.getJsonFromIssue(item, false, null);
      JsonData data = value == null ? null : value.getStandardData();
      Object v = data == null ? null : data.getData();
      if (v == null) {
        return AttributeValue.undefined();
      }
      if (v instanceof Number) {
        return AttributeValue.of((Number) v);
      }
      if (v instanceof String) {
        try {
          String sv = (String) v;
          // A dot selects double parsing, otherwise long: "3.5" gives 3.5 and "42" gives 42L. Text
          // such as "abc", or a whole number beyond the range of long, throws and yields
          // undefined.
          if (sv.indexOf('.') >= 0) {
            return AttributeValue.of(Double.parseDouble(sv));
          } else {
            return AttributeValue.of(Long.parseLong(sv));
          }
        } catch (NumberFormatException ignored) {
          return AttributeValue.undefined();
        }
      }
      if (v instanceof Date) {
        // A date becomes milliseconds since the epoch, as returned by Date.getTime.
        return AttributeValue.of(((Date) v).getTime());
      }
      // Data of any other type yields undefined.
      return AttributeValue.undefined();
    }
  }
}
