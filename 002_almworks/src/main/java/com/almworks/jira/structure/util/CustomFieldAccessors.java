package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.La;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Functions that read a custom field's value from an issue, one for each kind of field. With the field's type given,
 * the value is read through the type; without, through the field. An issue without a value gives null.
 */
public class CustomFieldAccessors {
  /** The key of the child option in a cascading select value; the parent option is under null. */
  private static final String CASCADE_CHILD_KEY = "1";

  /**
   * Each gives the first element in the collection's iteration order, or null for a null or empty
   * collection.
   */
  public static final La<Collection<Option>, Option> FIRST_OPTION = first();
  public static final La<Collection<Label>, Label> FIRST_LABEL = first();
  public static final La<Collection<ApplicationUser>, ApplicationUser> FIRST_USER = first();
  public static final La<Collection<Group>, Group> FIRST_GROUP = first();
  public static final La<Collection<Version>, Version> FIRST_VERSION = first();

  /** The deepest option chosen in a cascading select value: the child when there is one, else the parent. */
  public static final La<Map<String, Option>, Option> LAST_CASCADE_OPTION = new La<Map<String, Option>, Option>() {
    @Override
    public Option la(Map<String, Option> value) {
      if (value == null) return null;
      Option child = value.get(CASCADE_CHILD_KEY);
      // Falls back to the parent only when no child is chosen; a map with neither gives null.
      return child != null ? child : value.get(null);
    }
  };

  /**
   * Generic, so that the FIRST_* constants share one implementation.
   */
  private static <T> La<Collection<T>, T> first() {
    return new La<Collection<T>, T>() {
      @Override
      public T la(Collection<T> values) {
        if (values == null) return null;
        Iterator<T> it = values.iterator();
        return it.hasNext() ? it.next() : null;
      }
    };
  }

  /** The field's value as the field gives it. */
  @NotNull
  public static La<Issue, Object> valueAccessor(@NotNull CustomField field, @Nullable CustomFieldType<?, ?> type) {
    return new La<Issue, Object>() {
      @Override
      public Object la(Issue issue) {
        if (issue == null) return null;
        // With a type, the value comes from the type's own reading of the issue rather than from
        // the field.
        return type == null ? field.getValue(issue) : type.getValueFromIssue(field, issue);
      }
    };
  }

  @NotNull
  private static <T> La<Issue, T> accessor(@NotNull CustomField field, @Nullable CustomFieldType<?, ?> type, @NotNull Class<T> valueClass) {
    return new La<Issue, T>() {
      @Override
      public T la(Issue issue) {
        // The value is read again on every call; a value of another class gives null instead of a
        // ClassCastException.
        Object value = valueAccessor(field, type).la(issue);
        return valueClass.isInstance(value) ? valueClass.cast(value) : null;
      }
    };
  }

  @NotNull
  @SuppressWarnings("unchecked")
  private static <T> La<Issue, Collection<T>> collectionAccessor(@NotNull CustomField field, @Nullable CustomFieldType<?, ?> type) {
    // Only the Collection class is checked; the elements are taken as T unchecked, so T must match
    // what the field type stores.
    return (La<Issue, Collection<T>>) (La<Issue, ?>) accessor(field, type, Collection.class);
  }

  @NotNull
  public static La<Issue, Date> dateAccessor(@NotNull CustomField field) {
    // Without a type the field's own getValue is used; a value that is not a Date gives null.
    return accessor(field, null, Date.class);
  }

  @NotNull
  public static La<Issue, Double> numberAccessor(@NotNull CustomField field) {
    // Any Number is widened to a double, e.g. 3L gives 3.0.
    return accessor(field, null, Number.class).supply(new La<Number, Double>() {
      @Override
      public Double la(Number number) {
        return number == null ? null : number.doubleValue();
      }
    });
  }

  @NotNull
  public static La<Issue, Option> optionAccessor(@NotNull CustomField field) {
    return accessor(field, null, Option.class);
  }

  @NotNull
  public static La<Issue, Option> optionAccessor(@NotNull CustomField field, @NotNull SelectCFType type) {
    return accessor(field, type, Option.class);
  }

  @NotNull
  public static La<Issue, Collection<Option>> optionsAccessor(@NotNull CustomField field, @NotNull MultiSelectCFType type) {
    return collectionAccessor(field, type);
  }

  @NotNull
  public static La<Issue, Option> cascadeOptionAccessor(@NotNull CustomField field) {
    return cascadeOptionAccessor(field, null);
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public static La<Issue, Option> cascadeOptionAccessor(@NotNull CustomField field, @Nullable CascadingSelectCFType type) {
    // A raw Map is used because a Class cannot name Map<String, Option>; the keys are taken to be
    // those of a cascading value.
    return accessor(field, type, Map.class).supply(new La<Map, Option>() {
      @Override
      public Option la(Map value) {
        return LAST_CASCADE_OPTION.la((Map<String, Option>) value);
      }
    });
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public static La<Issue, Set<Label>> labelsAccessor(@NotNull CustomField field, @NotNull LabelsCFType type) {
    // Only a Set value is returned; a value held in another kind of collection gives null.
    return (La<Issue, Set<Label>>) (La<Issue, ?>) accessor(field, type, Set.class);
  }

  @NotNull
  public static La<Issue, Collection<Group>> groupsAccessor(@NotNull CustomField field, @NotNull MultiGroupCFType type) {
    return collectionAccessor(field, type);
  }

  @NotNull
  public static La<Issue, Collection<Version>> versionsAccessor(@NotNull CustomField field, @NotNull VersionCFType type) {
    return collectionAccessor(field, type);
  }

  /** The first version of a version picker. */
  @NotNull
  public static La<Issue, Version> firstVersionAccessor(@NotNull CustomField field) {
    // The explicit type argument makes collectionAccessor yield Collection<Version>, which
    // FIRST_VERSION needs.
    return CustomFieldAccessors.<Version>collectionAccessor(field, null).supply(FIRST_VERSION);
  }

  @NotNull
  public static La<Issue, Project> projectAccessor(@NotNull CustomField field) {
    return accessor(field, null, Project.class);
  }

  @NotNull
  public static La<Issue, Long> projectIdAccessor(@NotNull CustomField field, @NotNull ProjectCFType type) {
    return accessor(field, type, Project.class).supply(new La<Project, Long>() {
      @Override
      public Long la(Project project) {
        // A missing project gives null, not an id of 0.
        return project == null ? null : project.getId();
      }
    });
  }

  @NotNull
  public static La<Issue, ApplicationUser> userAccessor(@NotNull CustomField field) {
    return accessor(field, null, ApplicationUser.class);
  }

  @NotNull
  public static La<Issue, ApplicationUser> userAccessor(@NotNull CustomField field, @NotNull UserCFType type) {
    return accessor(field, type, ApplicationUser.class);
  }

  /** The user key of a user picker's user. */
  @NotNull
  public static La<Issue, String> userIdAccessor(@NotNull CustomField field, @NotNull UserCFType type) {
    return userAccessor(field, type).supply(new La<ApplicationUser, String>() {
      @Override
      public String la(ApplicationUser user) {
        return JiraUsers.getKeyFor(user);
      }
    });
  }

  @NotNull
  public static La<Issue, Collection<ApplicationUser>> usersAccessor(@NotNull CustomField field, @NotNull MultiUserCFType type) {
    return collectionAccessor(field, type);
  }

  /** The user keys of a multi-user picker's users, in the field's order. */
  @NotNull
  public static La<Issue, List<String>> userIdsAccessor(@NotNull CustomField field, @NotNull MultiUserCFType type) {
    return usersAccessor(field, type).supply(new La<Collection<ApplicationUser>, List<String>>() {
      @Override
      public List<String> la(Collection<ApplicationUser> users) {
        if (users == null) return null;
        List<String> keys = new ArrayList<>(users.size());
        for (ApplicationUser user : users) {
          String key = JiraUsers.getKeyFor(user);
          // Users without a key are dropped, so the list may be shorter than the field's value.
          if (key != null) keys.add(key);
        }
        return keys;
      }
    });
  }

  /** The user that a script field of the script runner app gives (as a user, or as a user key). */
  @NotNull
  public static La<Issue, ApplicationUser> scriptrunnerUserAccessor(@NotNull CustomField field) {
    return valueAccessor(field, null).supply(new La<Object, ApplicationUser>() {
      @Override
      public ApplicationUser la(Object value) {
        if (value instanceof ApplicationUser) return (ApplicationUser) value;
        // A string is looked up as a user key; a value of any other type gives null.
        return value instanceof String ? JiraUsers.byKey((String) value) : null;
      }
    });
  }
}
