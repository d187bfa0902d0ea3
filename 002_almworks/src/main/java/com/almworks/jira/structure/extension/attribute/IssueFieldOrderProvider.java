/*
 * Builds ORDER attribute loaders that give each issue a Comparable sort key for one field.
 * createAttributeLoader converts the spec to an issue field id and looks it up in FIELD_ACCESSORS.
 * When an accessor is found, it is wrapped as a loader for issue items. Multi-valued fields become
 * tuples through stringsTuple and longsTuple.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueKey;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueFieldOrderProvider implements AttributeLoaderProvider {
  private static final La<User, String> USER_NAME = La.adapt(User::getName);

  /**
   * Splits the key into project key and issue number, so key ABC-12 gives the tuple (ABC, 12),
   * with the number kept as a number rather than text.
   */
  private final static La<Issue, ComparableTuple> ISSUE_KEY_TUPLE = new La<Issue, ComparableTuple>() {
    @Override
    public ComparableTuple la(Issue issue) {
      // A null issue, or a key that IssueKey.from rejects with IllegalArgumentException, gives NIL
      // instead of failing the loader.
      if (issue == null)
        return ComparableTuple.NIL;
      try {
        IssueKey key = IssueKey.from(issue.getKey());
        return ComparableTuple.of(key.getProjectKey(), key.getIssueNumber());
      } catch (IllegalArgumentException e) {
        return ComparableTuple.NIL;
      }
    }
  };

  /**
   * Keyed by issue field id. Constants sort by sequence, users and the project by name. La.notNull
   * substitutes Long.MIN_VALUE for a missing resolution. Priority uses the negated constant
   * sequence, which reverses its order against the plain sequence. Components and labels become
   * tuples of names, and both version fields become tuples of version sequences.
   */
  public static final Map<String, La<Issue, ? extends Comparable>> FIELD_ACCESSORS = new ImmutableMap.Builder<String, La<Issue, ? extends Comparable>>()
    .put("issuekey", ISSUE_KEY_TUPLE)
    .put("votes", JiraFunc.ISSUE_VOTES)
    .put("watches", JiraFunc.ISSUE_WATCHES)
    .put("issuetype", JiraFunc.ISSUE_ISSUETYPE.supply(JiraFunc.ISSUECONSTANT_SEQUENCE))
    .put("status", JiraFunc.ISSUE_STATUS.supply(JiraFunc.ISSUECONSTANT_SEQUENCE))
    .put("resolution", La.notNull(JiraFunc.ISSUE_RESOLUTION.supply(JiraFunc.ISSUECONSTANT_SEQUENCE), Long.MIN_VALUE))
    .put("priority", JiraFunc.ISSUE_PRIORITY.supply(JiraFunc.NEGATED_ISSUECONSTANT_SEQUENCE))
    .put("description", JiraFunc.ISSUE_DESCRIPTION)
    .put("environment", JiraFunc.ISSUE_ENVIRONMENT)
    .put("duedate", JiraFunc.ISSUE_DUE_DATE)
    .put("resolutiondate", JiraFunc.ISSUE_RESOLUTION_DATE)
    .put("created", JiraFunc.ISSUE_CREATED)
    .put("updated", JiraFunc.ISSUE_UPDATED)
    .put("timespent", JiraFunc.ISSUE_TIME_SPENT)
    .put("timeoriginalestimate", JiraFunc.ISSUE_ORIGINAL_ESTIMATE)
    .put("timeestimate", JiraFunc.ISSUE_REMAINING_ESTIMATE)
    .put("workratio", JiraFunc.ISSUE_WORK_RATIO)
    .put("assignee", JiraFunc.ISSUE_ASSIGNEE.supply(USER_NAME))
    .put("creator", JiraFunc.ISSUE_CREATOR.supply(USER_NAME))
    .put("reporter", JiraFunc.ISSUE_REPORTER.supply(USER_NAME))
    .put("project", JiraFunc.ISSUE_PROJECT.supply(JiraFunc.PROJECT_NAME))
    .put("components", stringsTuple(JiraFunc.PROJECTCONSTANT_NAME, JiraFunc.ISSUE_COMPONENTS))
    .put("labels", stringsTuple(JiraFunc.LABEL_LABEL, JiraFunc.ISSUE_LABELS))
    .put("fixVersions", longsTuple(JiraFunc.VERSION_SEQUENCE, JiraFunc.ISSUE_FIX_VERSIONS))
    .put("versions", longsTuple(JiraFunc.VERSION_SEQUENCE, JiraFunc.ISSUE_AFFECTED_VERSIONS))
    .build();

  /**
   * Maps each element of the issue's collection to a String and wraps the array in a tuple. A null
   * issue yields null, unlike ISSUE_KEY_TUPLE, which yields NIL.
   */
  private static <T> La<Issue, ComparableTuple> stringsTuple(
    final La<T, String> element, final La<Issue, ? extends Collection<? extends T>> issueCollection)
  {
    return new La<Issue, ComparableTuple>() {
      @Override
      public ComparableTuple la(Issue issue) {
        return issue == null ? null : ComparableTuple.of(element.array(issueCollection.la(issue)));
      }
    };
  }

  /**
   * Works the same as stringsTuple, but maps each element to a Long, such as a version's sequence.
   */
  private static <T> La<Issue, ComparableTuple> longsTuple(
    final La<T, Long> element, final La<Issue, ? extends Collection<T>> issueCollection)
  {
    return new La<Issue, ComparableTuple>() {
      @Override
      public ComparableTuple la(Issue issue) {
        return issue == null ? null : ComparableTuple.of(element.array(issueCollection.la(issue)));
      }
    };
  }

  @Nullable @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> spec, @NotNull AttributeProviderContext context) {
    String id = AttributeUtil.convertAttributeSpecToIssueFieldId(spec);
    La<Issue, ? extends Comparable> fieldAccessor = FIELD_ACCESSORS.get(id);
    // Null for an id with no accessor, so this provider declines the spec.
    return fieldAccessor == null ? null :
      AttributeLoaders.itemLoader(spec.as(ValueFormat.ORDER)).itemType("com.almworks.jira.structure:type-issue")
        .itemClass(Issue.class).valueFunction(fieldAccessor).build();
  }
}
