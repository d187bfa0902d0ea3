/*
 * Translates between issue field ids and attribute specs in both directions, so that converting an
 * id to a spec and back gives the same id. "issuekey" pairs with the "key" attribute, and
 * "customfield_N" pairs with a "customfield" spec that carries N as its "fieldId" parameter. Any
 * other id passes through unchanged as the spec id.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.util.StructureUtil;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AttributeUtil {
  public static final String CUSTOMFIELD = "customfield";
  public static final String CUSTOMFIELD_FIELD_ID = "fieldId";
  private static final String CUSTOMFIELD_PREFIX = "customfield_";

  public static <T> AttributeSpec<T> convertIssueFieldIdToAttributeSpec(String fieldId, ValueFormat<T> format) {
    if (fieldId == null) {
      throw new IllegalArgumentException("fieldId cannot be null");
    }
    if ("issuekey".equals(fieldId)) {
      return new AttributeSpec<T>("key", format);
    }
    // Takes the text after the first occurrence of the prefix, or an empty string when the prefix
    // is absent; for "customfield_10010" this gives "10010".
    String customFieldNumId = StringUtils.substringAfter(fieldId, CUSTOMFIELD_PREFIX);
    if (!StringUtils.isEmpty(customFieldNumId)) {
      // A non-numeric suffix such as "customfield_abc" makes parseInt throw NumberFormatException,
      // which is an IllegalArgumentException, so control falls through to a plain spec with id
      // "customfield_abc".
      try {
        return AttributeSpecBuilder.create(CUSTOMFIELD, format)
          .params().set(CUSTOMFIELD_FIELD_ID, Integer.parseInt(customFieldNumId)).build();
      } catch (IllegalArgumentException ignored) { }
    }
    return new AttributeSpec<T>(fieldId, format);
  }

  @NotNull
  public static String convertAttributeSpecToIssueFieldId(@NotNull AttributeSpec<?> attributeSpec) {
    String fieldId = attributeSpec.getId();
    if (fieldId.equals("key")) {
      fieldId = "issuekey";
    } else if (fieldId.equals(CUSTOMFIELD)) {
      // When the spec has no usable fieldId parameter, the id stays "customfield".
      Long customFieldId = StructureUtil.getSingleParameterLong(attributeSpec.getParams(), CUSTOMFIELD_FIELD_ID);
      if (customFieldId != null) {
        fieldId = CUSTOMFIELD_PREFIX + customFieldId;
      }
    }
    return fieldId;
  }
}
