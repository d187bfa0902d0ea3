package com.almworks.structure.commons.util;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AttributeUtil {
  public static final String CUSTOMFIELD = "customfield";
  public static final String CUSTOMFIELD_FIELD_ID = "fieldId";
  private static final String CUSTOMFIELD_PREFIX = "customfield_";

  /**
   * NB if returned AttributeSpec has a null value format, it is not a valid AttributeSpec.
   * You need to set the format before using it with attribute infrastructure.
   * This is done for convenience when the future value format depends on returned AttributeSpec's id.
   * @param fieldId JIRA issue field ID, e.g. "customfield_10345" or "priority"
   * @param format the format that will be assigned to the resulting AttributeSpec
   * @return AttributeSpec that is equivalent to the given <code>fieldId</code>. All fields except format are non-null.
   */
  public static <T> AttributeSpec<T> convertIssueFieldIdToAttributeSpec(String fieldId, ValueFormat<T> format) {
    // Null is rejected up front, while an empty or unrecognised id falls through unchanged as a
    // plain attribute id.
    if (fieldId == null) {
      throw new IllegalArgumentException("fieldId cannot be null");
    }
    // The "issuekey" field maps to the attribute id "key"; convertAttributeSpecToIssueFieldId
    // reverses this.
    if ("issuekey".equals(fieldId)) {
      return new AttributeSpec<T>("key", format);
    }
    // Yields "10345" for "customfield_10345", and an empty string when the prefix is absent, so
    // plain field ids skip the custom field branch.
    String customFieldNumId = StringUtils.substringAfter(fieldId, CUSTOMFIELD_PREFIX);
    if (!StringUtils.isEmpty(customFieldNumId)) {
      // NumberFormatException is a subclass of IllegalArgumentException, so an id like
      // "customfield_abc" is caught here and kept as a plain attribute id.
      try {
        return AttributeSpecBuilder.create(CUSTOMFIELD, format)
          .params().set(CUSTOMFIELD_FIELD_ID, Integer.parseInt(customFieldNumId))
          .build();
      } catch (IllegalArgumentException e) {
        // well, couldn't parse id
      }
    }
    // Non-custom fields keep the issue field id as the attribute id, e.g. "priority".
    return new AttributeSpec<T>(fieldId, format);
  }


  @NotNull
  public static String convertAttributeSpecToIssueFieldId(@NotNull AttributeSpec<?> attributeSpec) {
    String fieldId = attributeSpec.getId();
    // Reverses convertIssueFieldIdToAttributeSpec: "key" becomes "issuekey", and "customfield"
    // with fieldId 10345 becomes "customfield_10345".
    if (fieldId.equals("key")) {
      fieldId = "issuekey";
    } else if (fieldId.equals(CUSTOMFIELD)) {
      Long customFieldId = StructureUtil.getSingleParameterLong(attributeSpec.getParamsMap(), CUSTOMFIELD_FIELD_ID);
      // Without a fieldId parameter the spec id "customfield" is returned as it stands.
      if (customFieldId != null) {
        fieldId = CUSTOMFIELD_PREFIX + customFieldId;
      }
    }
    return fieldId;
  }


  /**
   * Checks whether <code>genericAttribute</code> is a &quot;generalised&quot; version of <code>specificAttribute</code>.
   * Specifically, it checks if <code>specificAttribute</code>'s id and format equals to that of <code>genericAttribute</code>,
   * and compares their parameter maps with {@link StructureUtil#isSubMap(java.util.Map, java.util.Map)}.
   *
   * @see StructureUtil#isSubMap(java.util.Map, java.util.Map)
   */
  public static boolean isGeneralization(AttributeSpec<?> genericAttribute, AttributeSpec<?> specificAttribute) {
    // Id and format must match exactly; only the parameters may differ, with the generic spec's
    // params being a subset of the specific one's.
    if (!genericAttribute.is(specificAttribute.getId(), specificAttribute.getFormat())) {
      return false;
    }
    return StructureUtil.isSubMap(specificAttribute.getParamsMap(), genericAttribute.getParamsMap());
  }

  /**
   * Whether the spec's dates are shifted to the user's time zone: yes unless the spec's parameter
   * {@code disableDateShift} is set (as the Gantt chart's specs set it).
   */
  public static boolean isDateShifted(@NotNull AttributeSpec<?> spec) {
    return !spec.getParams().getBoolean("disableDateShift");
  }

  /**
   * The loader as a loader of the spec's value type: the caller has checked that the loader serves
   * the spec (the same id, and a format whose values are of that type).
   */
  @SuppressWarnings("unchecked")
  public static <T> AttributeLoader<T> castLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeLoader<?> loader) {
    assert spec.getId().equals(loader.getAttributeSpec().getId()) : spec + " " + loader.getAttributeSpec();
    return (AttributeLoader<T>) loader;
  }

  /**
   * The value kept in the attribute context under the key; the first call for a context computes it
   * and keeps it there for the other loaders of the same context.
   */
  public static <T> T getSavedInContext(@NotNull AttributeContext context, @NotNull Object key, @NotNull Supplier<T> supplier) {
    T value = context.getObject(key);
    if (value == null) {
      value = supplier.get();
      context.putObject(key, value);
    }
    return value;
  }

  /** The rows that are not in the excluded set, in their order. */
  @NotNull
  public static LongList excludeRows(@NotNull LongList rows, @NotNull LongSet excluded) {
    if (excluded.isEmpty()) return rows;
    LongArray r = new LongArray(rows.size());
    for (LongIterator it : rows) {
      if (!excluded.contains(it.value())) r.add(it.value());
    }
    return r;
  }
}
