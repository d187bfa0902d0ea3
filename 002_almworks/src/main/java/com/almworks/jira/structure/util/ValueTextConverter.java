package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns field values into the plain text a user reads: values of the host's objects (users, options, versions,
 * projects, issue constants, issues, labels), dates in the user's locale and time zone, collections joined with
 * commas, and the JSON data of field values (maps with a value, name or key). A custom field type, when given, tells
 * a date picker's dates (shown without time) from date-time values.
 */
public class ValueTextConverter {
  private static final String DATE_PICKER_KEY_SUFFIX = ":datepicker";

  @Nullable
  public String getText(@Nullable Object value, @Nullable AttributeContext context) {
    return getText(null, value, context);
  }

  @Nullable
  public String getText(@Nullable CustomFieldType<?, ?> type, @Nullable Object value, @Nullable AttributeContext context) {
    // The first branch that fits wins, so Map is tried only after all the host types.
    if (value == null) return null;
    if (value instanceof String) return (String) value;
    // Null and empty element texts are dropped: [user, null, ""] gives the user's name alone. An
    // empty collection gives "", not null.
    if (value instanceof Collection) {
      List<String> texts = new ArrayList<>();
      for (Object element : (Collection<?>) value) {
        String text = getText(type, element, context);
        if (text != null && !text.isEmpty()) texts.add(text);
      }
      return String.join(", ", texts);
    }
    // Object arrays take the collection path. Primitive arrays such as int[] fall through to
    // String.valueOf.
    if (value instanceof Object[]) {
      List<Object> list = new ArrayList<>();
      for (Object element : (Object[]) value) list.add(element);
      return getText(type, list, context);
    }
    if (value instanceof Date) return formatDate((Date) value, type, context);
    if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
    if (value instanceof ApplicationUser) return ((ApplicationUser) value).getDisplayName();
    if (value instanceof Option) return ((Option) value).getValue();
    if (value instanceof Version) return ((Version) value).getName();
    if (value instanceof Project) return ((Project) value).getName();
    if (value instanceof IssueConstant) return ((IssueConstant) value).getName();
    if (value instanceof Issue) return ((Issue) value).getKey();
    if (value instanceof Label) return ((Label) value).getLabel();
    if (value instanceof Map) return mapText(type, (Map<?, ?>) value, context);
    return String.valueOf(value);
  }

  @NotNull
  public AttributeValue<String> getTextValue(@Nullable CustomFieldType<?, ?> type, @Nullable Object value, @Nullable AttributeContext context) {
    // The wrapped text may be null: for a null value, or for a map with none of the known keys.
    return AttributeValue.of(getText(type, value, context));
  }

  /**
   * A cascading select's value maps the parent option to the null key and the child to "1"; the JSON data of a
   * value names it by "value", "displayName", "name" or "key", and a cascading child comes under "child".
   */
  @Nullable
  private String mapText(@Nullable CustomFieldType<?, ?> type, Map<?, ?> map, @Nullable AttributeContext context) {
    // {null: parent option, "1": child option} gives "Parent - Child". A map with only "1" gives
    // the child's text.
    if (map.containsKey(null) || map.containsKey("1")) {
      return join(getText(type, map.get(null), context), getText(type, map.get("1"), context));
    }
    String text = null;
    // The first key with a non-null value wins, in this order. Its text may still be null or
    // empty.
    for (String key : new String[] {"value", "displayName", "name", "key"}) {
      Object v = map.get(key);
      if (v != null) {
        text = getText(type, v, context);
        break;
      }
    }
    Object child = map.get("child");
    return child == null ? text : join(text, getText(type, child, context));
  }

  @Nullable
  private static String join(@Nullable String parent, @Nullable String child) {
    // join("A", "B") is "A - B", join("A", "") is "A", join(null, "B") is "B", join(null, null) is
    // null.
    if (child == null || child.isEmpty()) return parent;
    if (parent == null || parent.isEmpty()) return child;
    return parent + " - " + child;
  }

  private static String formatDate(Date date, @Nullable CustomFieldType<?, ?> type, @Nullable AttributeContext context) {
    // With no context, the JVM's default locale and time zone apply.
    Locale locale = context == null ? Locale.getDefault() : context.getLocale();
    // Without a type, every date shows both date and time.
    boolean dateOnly = type != null && type.getKey() != null && type.getKey().endsWith(DATE_PICKER_KEY_SUFFIX);
    DateFormat format = dateOnly ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
      : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
    // a date picker's date has no time of day and is not moved to the user's time zone
    if (!dateOnly && context != null) {
      TimeZone timeZone = context.getTimeZone();
      format.setTimeZone(timeZone);
    }
    return format.format(date);
  }
}
