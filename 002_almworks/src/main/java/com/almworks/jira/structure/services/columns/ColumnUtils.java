package com.almworks.jira.structure.services.columns;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.aggregate.AggregateResult;
import com.almworks.jira.structure.api.aggregate.NumericCustomField;
import com.almworks.jira.structure.api.column.AttributeContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.component.TableLayoutUtils;
import com.google.common.collect.ImmutableSet;
import com.opensymphony.util.TextUtils;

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

public class ColumnUtils {
  private static final Logger logger = LoggerFactory.getLogger(ColumnUtils.class);

  private static final Set<String> RANK_CF_TYPE_KEYS = ImmutableSet.of("com.pyxis.greenhopper.jira:gh-global-rank", "com.pyxis.greenhopper.jira:greenhopper-ranking");

  public static String formatDuration(JiraDurationUtils durationUtils, Long duration, Locale locale) {
    // Null and zero both render as an empty string, so a zero duration is never shown.
    if (duration == null || duration == 0)
      return "";
    return TextUtils.htmlEncode(durationUtils.getShortFormattedDuration(duration, locale));
  }

  /**
   * Retrieves the {@link ColumnLayoutItem} for the specified field and user.
   *
   * @param layoutUtils an implementation of {@link TableLayoutUtils}
   * @param field field name
   * @param user user
   * @return the matching {@link ColumnLayoutItem}
   * @throws StructureColumnException if anything goes wrong
   */
  public static ColumnLayoutItem getColumnLayoutItem(TableLayoutUtils layoutUtils, String field, User user) throws StructureColumnException {
    try {
      List<ColumnLayoutItem> columns = layoutUtils.getColumns(UserCompat.from(user), Collections.singletonList(field));
      // Exactly one layout item is expected for the single requested field; none or several are
      // reported as errors.
      if (columns == null || columns.size() < 1) {
        throw new StructureColumnException("no ColumnLayoutItems for field " + field);
      } else if (columns.size() > 1) {
        throw new StructureColumnException("multiple ColumnLayoutItems for field " + field);
      }
      return columns.get(0);
    } catch (FieldException e) {
      // Field lookup failures are wrapped so callers only deal with StructureColumnException.
      throw new StructureColumnException(e);
    }
  }

  public static boolean isNumericCustomField(Field field) {
    if (field instanceof CustomField) {
      final CustomField cf = (CustomField) field;
      // The float custom field type counts as numeric outright; other fields count only if their
      // JSON schema type is "number".
      if (CommonUtil.FLOAT_CF_TYPE_KEY.equals(cf.getCustomFieldType().getKey())) {
        return true;
      } else {
        if ("number".equals(cf.getJsonSchema().getType())) {
          //in this case, the field could be a rank field or an import id field, which are not treated as numeric.
          return !isAgileRankField(field) && !isImportIdField(field);
        }
      }
    }
    return false;
  }

  /**
   * Checks if the provided field is a rank field.
   *
   * @param field the field to check
   * @return whether the field is an agile rank field
   */
  public static boolean isAgileRankField(final Field field) {
    // Matches by custom field type key against the two rank type keys in RANK_CF_TYPE_KEYS.
    return (field instanceof CustomField) && RANK_CF_TYPE_KEYS.contains(((CustomField) field).getCustomFieldType().getKey());
  }

  /**
   * Checks if the provided field is an import id field.
   *
   * @param field the field to check
   * @return whether the field is an import id field
   */
  public static boolean isImportIdField(Field field) {
    return (field instanceof CustomField) && CommonUtil.IMPORTID_CF_TYPE_KEY.equals(((CustomField) field).getCustomFieldType().getKey());
  }

  public static Set<String> getThrownExceptionKeys(AttributeContext context) {
    // The set is created once per context and handed back mutable, so callers add to the same
    // shared instance.
    Set<String> result = (Set<String>) context.getObject(SystemColumnKey.THROWN_EXCEPTION_KEYS);
    if (result == null) {
      result = new HashSet<String>();
      // Storing goes through putObject, so this key must not be one ColumnContextKeys treats as
      // read-only.
      context.putObject(SystemColumnKey.THROWN_EXCEPTION_KEYS, result);
    }
    return result;
  }

  public static Long getAnonymousAvatarId(AttributeContext context) {
    // The avatar manager is asked only on the first call per context; later calls reuse the stored
    // id.
    Long avatarId = (Long) context.getObject(SystemColumnKey.ANONYMOUS_AVATAR_ID);
    if (avatarId == null) {
      // cache it in the context
      avatarId = ComponentAccessor.getAvatarManager().getAnonymousAvatarId();
      context.putObject(SystemColumnKey.ANONYMOUS_AVATAR_ID, avatarId);
    }
    return avatarId;
  }

  public static void putMultipleRenderers(AttributeContext context, Collection<ExportRenderer> renderers) {
    // Passing null clears the stored renderers, because the context removes keys with null values.
    context.putObject(SystemColumnKey.MULTIPLE_RENDERERS, renderers);
  }

  public static Collection<ExportRenderer> getMultipleRenderers(AttributeContext context) {
    return (Collection<ExportRenderer>) context.getObject(SystemColumnKey.MULTIPLE_RENDERERS);
  }

  /**
   * Returns a set of available {@link NavigableField navigable fields} for the current user.
   * 
   * <p>The user is obtained from {@link AttributeContext#getUser()}.</p>
   * 
   * <p>This method is <strong>not</strong> thread safe. It lazily caches the navigable fields in the provided
   * {@link AttributeContext}.</p>
   * 
   * @param context an attribute context
   * @param fieldManager a {@link FieldManager} instance
   * @return the navigable fields available to the current user
   */
  @NotNull
  public static Set<NavigableField> getNavigableFields(AttributeContext context, FieldManager fieldManager) {
    Set<NavigableField> availableFields = (Set<NavigableField>) context.getObject(SystemColumnKey.NAVIGABLE_FIELDS);
    if (availableFields == null) {
      try {
        // The result is copied into an unmodifiable set so callers sharing the cached value cannot
        // change it.
        availableFields = fieldManager.getAvailableNavigableFields(UserCompat.from(StructureUtil.getUserOldObject(context.getUser())));
        availableFields = Collections.unmodifiableSet(new HashSet<>(availableFields));
      } catch (FieldException e) {
        // log the exception and fall back to an empty set
        logger.warn("Error obtaining NavigableFields", e);
        // On failure the empty set is cached too, so the failing lookup is not retried for this
        // context and the error is logged once.
        availableFields = Collections.emptySet();
      }
      context.putObject(SystemColumnKey.NAVIGABLE_FIELDS, availableFields);
    }
    return availableFields;
  }

  /**
   * Returns navigable field with a matching {@code id} available to the current user, or {@code null} if no field with this id could be
   * found for this user.
   *
   * <p>This method is <strong>not</strong> thread safe. It operates on top of the {@link #getNavigableFields(AttributeContext, FieldManager) navigable fields}
   * retrieved for the provided {@code context}, which are cached in the {@link AttributeContext}.</p>
   *
   * @param id the id of the field to retrieve
   * @param context an attribute context
   * @param fieldManager a {@link FieldManager} instance
   * @return the navigable field available to the current user, or {@code null} if no field matches the provided {@code id}
   */
  @Nullable
  public static NavigableField getNavigableField(String id, AttributeContext context, FieldManager fieldManager) {
    Set<NavigableField> fields = getNavigableFields(context, fieldManager);
    for (NavigableField field : fields) {
      // Linear scan over the cached set; the id to look for may be null, since equals is called on
      // the field's id.
      if (field.getId().equals(id)) {
        return field;
      }
    }
    return null;
  }

  /**
   * Sum of a numeric custom field over the sub-tree: the issue's own value plus its children's sums, null when none
   * of them has a value.
   */
  public static Aggregate<Double> customFieldSum(CustomField field) {
    return new CustomFieldSum(new NumericCustomField(field));
  }

  private static final class CustomFieldSum implements Aggregate<Double> {
    private final NumericCustomField myValue;

    CustomFieldSum(NumericCustomField value) {
      myValue = value;
    }

    @Override
    public Double calculate(@NotNull Issue issue, @NotNull LongList children, @NotNull AggregateResult values) {
      Double sum = myValue.apply(issue);
      for (LongIterator it : children) {
        Double child = values.getValue(it.value(), this);
        if (child != null) sum = sum == null ? child : sum + child;
      }
      return sum;
    }

    @Override
    public List<Aggregate> getDependencies() {
      return Collections.emptyList();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof CustomFieldSum && myValue.equals(((CustomFieldSum) o).myValue);
    }

    @Override
    public int hashCode() {
      return myValue.hashCode();
    }

    @Override
    public String toString() {
      return "sum(" + myValue + ")";
    }
  }
}
