/*
 * Builds per-issue value readers (La<Issue, ...>) for several kinds of Jira custom field, each
 * pairing a CustomField with its CustomFieldType and calling the type's getValueFromIssue on the
 * issue it is given. Each factory first calls check inside an assert, so the field and type are
 * compared only when assertions are enabled. The FIRST family reduces a collection-valued reader's
 * result to a single element.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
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

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

/**
 * Utilities related to CF-related checks and object handling which are used in this package
 */
public class CustomFieldUtils {
  /**
   * Returns true so it can sit inside assert statements; on a mismatch it throws
   * IllegalArgumentException instead of returning false, so the assert itself never fails.
   */
  private static boolean check(CustomField cf, CustomFieldType cft) {
    if (!cf.getCustomFieldType().equals(cft))
      throw new IllegalArgumentException(String.format("customField(%s) and customFieldType(%s) should be coherent", cf, cft));
    return true;
  }

  /**
   * The reader returns the project id as a Long, or null when the stored value is neither a
   * GenericValue nor a Project (including when there is no value).
   */
  public static La<Issue, Long> projectIdAccessor(final CustomField cf, final ProjectCFType cft) {
    assert check(cf, cft);
    return new La<Issue, Long>() {
      @Override
      public Long la(Issue issue) {
        Object v = cft.getValueFromIssue(cf, issue);
        // the value may be either a GenericValue or a Project
        if (v instanceof GenericValue) return JiraFunc.GENERICVALUE_LONG_ID.la((GenericValue) v);
        else if (v instanceof Project) return JiraFunc.PROJECT_ID.la((Project) v);
        else return null;
      }
    };
  }

  /**
   * The returned reader passes the issue straight to the field type, so null handling is whatever
   * UserCFType.getValueFromIssue does.
   */
  public static La<Issue, ApplicationUser> userAccessor(final CustomField cf, final UserCFType cft) {
    assert check(cf, cft);
    return new La<Issue, ApplicationUser>() {
      @Override
      public ApplicationUser la(Issue issue) {
        return cft.getValueFromIssue(cf, issue);
      }
    };
  }

  /**
   * Builds on userAccessor, with JiraFunc.USER_KEY applied via supply to get the user key rather
   * than the user object.
   */
  public static La<Issue, String> userIdAccessor(CustomField cf, UserCFType cft) {
    return userAccessor(cf,cft).supply(JiraFunc.USER_KEY);
  }

  public static La<Issue, Set<Label>> labelsAccessor(final CustomField cf, final LabelsCFType lcft) {
    assert check(cf, lcft);
    return new La<Issue, Set<Label>>() {
      @Override
      public Set<Label> la(Issue issue) {
        return lcft.getValueFromIssue(cf, issue);
      }
    };
  }

  public static La<Issue, Collection<Option>> optionsAccessor(final CustomField cf, final MultiSelectCFType mscft) {
    assert check(cf, mscft);
    return new La<Issue, Collection<Option>>() {
      @Override
      public Collection<Option> la(Issue issue) {
        return mscft.getValueFromIssue(cf, issue);
      }
    };
  }

  /**
   * The reader yields the most specific selected option: the child when one is set, otherwise the
   * parent. It returns null for a null issue or a missing option map.
   */
  public static La<Issue, Option> cascadeOptionAccessor(final CustomField cf, final CascadingSelectCFType csft) {
    assert check(cf, csft);
    return new La<Issue, Option>() {
      @Override
      public Option la(Issue issue) {
        if (issue != null) {
          Map<String, Option> optionMap = csft.getValueFromIssue(cf, issue);
          if (optionMap != null) {
            // child option is stored under key "1"; fall back to the parent option
            Option childOption = optionMap.get("1");
            // Example: a map holding only the parent option gives the parent; a map holding both
            // gives the child at key "1"; a map holding neither gives null.
            if (childOption == null) childOption = optionMap.get(CascadingSelectCFType.PARENT_KEY);
            return childOption;
          }
        }
        return null;
      }
    };
  }

  public static La<Issue, Collection<Group>> groupsAccessor(final CustomField cf, final MultiGroupCFType mgcft) {
    assert check(cf, mgcft);
    return new La<Issue, Collection<Group>>() {
      @Override
      public Collection<Group> la(Issue issue) {
        return mgcft.getValueFromIssue(cf, issue);
      }
    };
  }

  public static La<Issue, Collection<ApplicationUser>> usersAccessor(final CustomField cf, final MultiUserCFType mucft) {
    assert check(cf, mucft);
    return new La<Issue, Collection<ApplicationUser>>() {
      @Override
      public Collection<ApplicationUser> la(Issue issue) {
        return mucft.getValueFromIssue(cf, issue);
      }
    };
  }

  /**
   * Unlike usersAccessor, this maps every user in the field value through JiraFunc.USER_KEY into a
   * new list of keys.
   */
  public static La<Issue, List<String>> userIdsAccessor(final CustomField cf, final MultiUserCFType mucft) {
    assert check(cf, mucft);
    return new La<Issue, List<String>>() {
      @Override
      public List<String> la(Issue issue) {
        return JiraFunc.USER_KEY.arrayList(mucft.getValueFromIssue(cf, issue));
      }
    };
  }
  
  public static La<Issue, Collection<Version>> versionsAccessor(final CustomField cf, final VersionCFType vcft) {
    assert check(cf, vcft);
    return new La<Issue, Collection<Version>>() {
      @Override
      public Collection<Version> la(Issue issue) {
        return vcft.getValueFromIssue(cf, issue);
      }
    };
  }

  public static La<Issue, Option> optionAccessor(final CustomField cf, final SelectCFType scft) {
    assert check(cf, scft);
    return new La<Issue, Option>() {
      @Override
      public Option la(Issue issue) {
        return scft.getValueFromIssue(cf, issue);
      }
    };
  }
  
  /**
   * A single raw-typed instance shared by all element types; it returns the collection's first
   * element in iteration order, or null for a null or empty collection. Example: [a, b] gives a,
   * and [] gives null.
   */
  public static final La FIRST = new La<Collection, Object>() {
    @Override
    public Object la(Collection argument) {
      return argument != null && !argument.isEmpty() ? argument.iterator().next() : null;
    }
  };

  
  /**
   * Extracts the first element of a collection as a value, or null if the collection is null or empty
   * 
   * @param <T> type of elements
   */
  public static <T>  La<Collection<T>, T> first() {
    // Unchecked conversion of the raw FIRST, so no new object is created per call; it is
    // type-correct because FIRST never looks at element types.
    return FIRST;
  }

  /**
   * Typed aliases of the same FIRST instance, meant to be chained after the collection readers
   * above.
   */
  public static final La<Collection<Option>, Option> FIRST_OPTION = first();
  public static final La<Collection<Label>, Label> FIRST_LABEL = first();
  public static final La<Collection<Version>, Version> FIRST_VERSION = first();
  public static final La<Collection<ApplicationUser>, ApplicationUser> FIRST_USER = first();
  public static final La<Collection<Group>, Group> FIRST_GROUP = first();

}
