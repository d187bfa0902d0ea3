/*
 * Helpers for the Jira fields that Structure attribute code works with. They format and parse
 * durations through JiraDurationUtils, find a field's single column layout item, and sort fields
 * into numeric, date, rank, import-id and user kinds by custom field type key, JSON schema type or
 * system field id. The remaining methods keep per-request objects in an AttributeContext under the
 * private SystemColumnKey values, so getNavigableField reads the same set that getNavigableFields
 * builds. The HTML and millisecond formatters all end in formatDurationSeconds.
 */
package com.almworks.structure.commons.util;

import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.component.TableLayoutUtils;
import com.google.common.collect.ImmutableSet;
import com.opensymphony.util.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraFieldUtils {
  private static final Logger logger = LoggerFactory.getLogger(JiraFieldUtils.class);

  /**
   * Type keys of Agile rank custom fields, which isAgileRankField checks so that
   * isNumericCustomField can leave rank fields out even though their schema type is "number".
   */
  private static final Set<String> RANK_CF_TYPE_KEYS = ImmutableSet.of(
    "com.pyxis.greenhopper.jira:gh-global-rank",
    "com.pyxis.greenhopper.jira:greenhopper-ranking"
  );

  /**
   * Issue fields that are copied from a sample issue
   * E.g. assignee, environment, versions / fix versions, etc
   */
  public static final Set<String> FIELDS_COPIED_FROM_SAMPLE =
    new HashSet<String>(Arrays.asList("project", "issuetype", "assignee", "environment", "priority", "security",
      "versions", "fixVersions", "components"));

  /**
   * System field ids that isUserField counts as user fields. Custom fields are checked by schema
   * type instead.
   */
  private static final Set<String> USER_FIELDS = ImmutableSet.of("assignee", "creator", "reporter");

  /**
   * Formats like formatDurationMillis and then HTML-encodes the text, so an empty result stays
   * empty.
   */
  public static String formatDurationHtmlMillis(@NotNull JiraDurationUtils utils, @Nullable Long duration,
    @NotNull Locale locale) {
    final String result = formatDurationMillis(utils, duration, locale);
    return TextUtils.htmlEncode(result);
  }

  public static String formatDurationHtmlSeconds(@NotNull JiraDurationUtils utils, @Nullable Long duration,
    @NotNull Locale locale) {
    final String result = formatDurationSeconds(utils, duration, locale);
    return TextUtils.htmlEncode(result);
  }

  public static String formatDurationMillis(@NotNull JiraDurationUtils utils, @Nullable Long duration,
    @NotNull Locale locale) {
    // Null and zero both give an empty string, so an unset duration shows as blank.
    if (duration == null || duration == 0L) {
      return "";
    }
    // Integer division drops the sub-second part: 90500 ms becomes 90 s. Anything from 1 to 999 ms
    // becomes 0, which formatDurationSeconds also turns into "".
    return formatDurationSeconds(utils, duration / 1000, locale);
  }

  public static String formatDurationSeconds(@NotNull final JiraDurationUtils utils, @Nullable final Long duration,
    @NotNull final Locale locale) {
    if (duration == null || duration == 0L) {
      return "";
    } else {
      // The formatting call on utils runs through JiraComponents.withThreadContextClassLoaderOf
      // with utils as the component, and its short form is returned as is.
      return JiraComponents.withThreadContextClassLoaderOf(utils, new SimpleCallable<String>() {
        @Override
        public String call() {
          return utils.getShortFormattedDuration(duration, locale);
        }
      });
    }
  }

  public static Long parseDuration(JiraDurationUtils utils, final String duration, final Locale locale)
    throws InvalidDurationException
  {
    // Parses in the same class-loader wrapper as formatting. An InvalidDurationException from
    // utils is passed on to the caller through the checked CallableE type.
    return JiraComponents.withThreadContextClassLoaderOf(utils, new CallableE<Long, InvalidDurationException>() {
      @Override
      public Long call() throws InvalidDurationException {
        return utils.parseDuration(duration, locale);
      }
    });
    
  }
  
  public static ColumnLayoutItem getColumnLayoutItem(TableLayoutUtils layoutUtils, String field, ApplicationUser user)
    throws StructureProviderException
  {
    try {
      // Asks for the columns of just this one field for the given user. The code accepts only a
      // result of exactly one item.
      final List<ColumnLayoutItem> columns = layoutUtils.getColumns(user, Collections.singletonList(field));
      // A null or empty list and a list of two or more items both fail, so callers never get an
      // arbitrary pick.
      if (columns == null || columns.size() < 1)
        throw new StructureProviderException("no ColumnLayoutItems for field " + field);
      else if (columns.size() > 1)
        throw new StructureProviderException("multiple ColumnLayoutItems for field " + field);
      return columns.get(0);
    } catch (FieldException e) {
      // A FieldException from the layout lookup is wrapped, so callers deal with only
      // StructureProviderException.
      throw new StructureProviderException(e);
    }
  }

  /**
   * Check if the given field is a CustomField of numeric type
   */
  public static boolean isNumericCustomField(Field field) {
    if (field instanceof CustomField) {
      final CustomField cf = (CustomField) field;
      // The float type key is accepted before the rank and import-id checks, so a float-typed
      // field is numeric whatever else it is.
      if (CommonUtil.FLOAT_CF_TYPE_KEY.equals(cf.getCustomFieldType().getKey())) {
        return true;
      }
      // json-schema type "number", excluding rank and import id fields
      if ("number".equals(cf.getJsonSchema().getType()) &&
        !isAgileRankField(field) && !isImportIdField(field)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check if the given field is a CustomField of datetime type
   */
  public static boolean isDateTimeCustomField(Field field) {
    if (field instanceof CustomField) {
      final CustomField cf = (CustomField) field;
      // Only the JSON schema type is used here, not the custom field type key.
      final String fieldType = cf.getJsonSchema().getType();
      return isDateTimeCustomField(fieldType);
    }
    return false;
  }

  public static boolean isDateTimeCustomField(String fieldType) {
    // Both "date" and "datetime" count, so date-only fields are treated like date-time fields.
    return "datetime".equals(fieldType) || "date".equals(fieldType);
  }

  /**
   * Check if given field is an Agile rank CF
   */
  public static boolean isAgileRankField(Field field) {
    // A non-custom field is never a rank field. For a custom field, only its type key matters.
    return field instanceof CustomField &&
      RANK_CF_TYPE_KEYS.contains(((CustomField)field).getCustomFieldType().getKey());
  }

  public static boolean isImportIdField(Field field) {
    return field instanceof CustomField &&
      CommonUtil.IMPORTID_CF_TYPE_KEY.equals(((CustomField)field).getCustomFieldType().getKey());
  }
  
  // system objects
  @SuppressWarnings("unchecked")
  public static Set<String> getThrownExceptionKeys(AttributeContext context) {
    // Gets the set stored under THROWN_EXCEPTION_KEYS, with HashSet::new passed as the supplier
    // that makes a new mutable set.
    return AttributeUtil.getSavedInContext(context, SystemColumnKey.THROWN_EXCEPTION_KEYS, HashSet::new);
  }

  
  public static Long getAnonymousAvatarId(AttributeContext context, AvatarManager avatarManager) {
    // Same pattern for the anonymous avatar id, with the AvatarManager lookup passed as the
    // supplier.
    return AttributeUtil.getSavedInContext(context, SystemColumnKey.ANONYMOUS_AVATAR_ID,
      avatarManager::getAnonymousAvatarId);
  }

  public static void putMultipleRenderers(AttributeContext context, Collection<ExportRenderer> renderers) {
    // Stores the collection itself under MULTIPLE_RENDERERS. getMultipleRenderers reads it back
    // with an unchecked cast.
    context.putObject(SystemColumnKey.MULTIPLE_RENDERERS, renderers);
  }

  public static Collection<ExportRenderer> getMultipleRenderers(AttributeContext context) {
    //noinspection unchecked
    return (Collection<ExportRenderer>) context.getObject(SystemColumnKey.MULTIPLE_RENDERERS);
  }

  @NotNull
  public static Set<NavigableField> getNavigableFields(AttributeContext context, FieldManager fieldManager) {
    // The supplier builds an unmodifiable copy of the navigable fields available to the context's
    // user.
    return AttributeUtil.getSavedInContext(context, SystemColumnKey.NAVIGABLE_FIELDS, () -> {
      try {
        return Collections.unmodifiableSet(new HashSet<>(
          fieldManager.getAvailableNavigableFields(context.getUser())));
      } catch (FieldException e) {
        // A FieldException is only logged and turns into an empty set, so lookups by id then
        // return null instead of failing.
        logger.warn("Error obtaining NavigableFields", e);
        return Collections.emptySet();
      }
    });
  }

  @Nullable
  public static NavigableField getNavigableField(String id, AttributeContext context, FieldManager fieldManager) {
    Set<NavigableField> fields = getNavigableFields(context, fieldManager);
    // Linear scan by exact id match. A null id never matches, because equals is called on the
    // field's own id.
    for (NavigableField field : fields) {
      if(field.getId().equals(id)) {
        return field;
      }
    }
    return null;
  }

  public static boolean isFieldCopiedFromSample(String fieldId, FieldLayoutItem fieldLayoutItem) {
    // && binds tighter than ||, so a field counts if its id is in FIELDS_COPIED_FROM_SAMPLE or it
    // is a required custom field. A null id gives false without touching fieldLayoutItem.
    return fieldId != null && (FIELDS_COPIED_FROM_SAMPLE.contains(fieldId)
      || fieldLayoutItem.getOrderableField() instanceof CustomField && fieldLayoutItem.isRequired());
  }

  /**
   * Private keys, so these context entries can be read and written only through this class's
   * methods.
   */
  private enum SystemColumnKey {
    THROWN_EXCEPTION_KEYS, ANONYMOUS_AVATAR_ID, MULTIPLE_RENDERERS, NAVIGABLE_FIELDS
  }

  public static boolean isUserField(@Nullable Field field) {
    if (field == null) return false;
    // A custom field is a user field when its schema type is "user". A system field is one when
    // its id is assignee, creator or reporter.
    if (field instanceof CustomField) {
      CustomField customField = (CustomField) field;
      String fieldType = customField.getJsonSchema().getType();
      return "user".equals(fieldType);
    } else {
      return USER_FIELDS.contains(field.getId());
    }
  }
}
