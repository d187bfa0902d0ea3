/*
 * Registers a fixed set of issue attribute loaders once, in the constructor. Direct loaders read
 * each value from the Issue through issueLoader, which limits them to issue items. Derived loaders
 * compute their value from an attribute that a direct loader already produced, such as the
 * project, issue type, status or priority object. Priority is also offered in text, HTML and ID
 * formats under the one "priority" id.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;

import java.util.function.Function;

public class IssueFieldProvider extends SimpleAttributeProvider {
  /**
   * Adapts User::getName into an La so it can be chained through supply with the issue accessors
   * below.
   */
  private static final La<User, String> USER_NAME = La.adapt(User::getName);

  public IssueFieldProvider() {
    registerLoader(issueLoader(CoreAttributeSpecs.ISSUETYPE_SPEC, JiraFunc.ISSUE_ISSUETYPE));
    registerLoader(issueLoader(CoreAttributeSpecs.PRIORITY_SPEC, JiraFunc.ISSUE_PRIORITY));
    registerLoader(issueLoader(CoreAttributeSpecs.PROJECT_SPEC, JiraFunc.ISSUE_PROJECT));
    registerLoader(issueLoader(CoreAttributeSpecs.STATUS_SPEC, JiraFunc.ISSUE_STATUS));

    registerLoader(issueLoader(CoreAttributeSpecs.ASSIGNEE_SPEC, JiraFunc.ISSUE_ASSIGNEE.supply(USER_NAME).supply(JiraFunc.USER_APPLICATION)));
    registerLoader(issueLoader(CoreAttributeSpecs.REPORTER_SPEC, JiraFunc.ISSUE_REPORTER.supply(USER_NAME).supply(JiraFunc.USER_APPLICATION)));

    registerLoader(issueLoader(CoreAttributeSpecs.VOTES_SPEC, JiraFunc.ISSUE_VOTES));
    registerLoader(issueLoader(CoreAttributeSpecs.WATCHES_SPEC, JiraFunc.ISSUE_WATCHES));
    registerLoader(issueLoader(CoreAttributeSpecs.ID, JiraFunc.ISSUE_ID));
    // a TIME value is in milliseconds
    registerLoader(issueLoader(new AttributeSpec<>("resolutiondate", ValueFormat.TIME), issue -> {
      java.sql.Timestamp resolved = JiraFunc.ISSUE_RESOLUTION_DATE.la(issue);
      // A missing resolution date yields null instead of failing on getTime, which gives
      // milliseconds since the epoch.
      return resolved == null ? null : resolved.getTime();
    }));

    // A null created date yields null rather than failing on getTime.
    registerLoader(issueLoader(CoreAttributeSpecs.CREATED, issue -> issue.getCreated() == null ? null : issue.getCreated().getTime()));

    // The ID is taken from the project value loaded for PROJECT_SPEC, not from a second read of
    // the issue.
    registerLoader(AttributeLoaders.derivedLoader(CoreAttributeSpecs.PROJECT_ID, CoreAttributeSpecs.PROJECT_SPEC).valueFunction(JiraFunc.PROJECT_ID).build());

    registerLoader(AttributeLoaders.derivedLoader(CoreAttributeSpecs.ISSUETYPE_ID, CoreAttributeSpecs.ISSUETYPE_SPEC).valueFunction(JiraFunc.ISSUECONSTANT_ID).build());
    registerLoader(AttributeLoaders.derivedLoader(CoreAttributeSpecs.STATUS_ID, CoreAttributeSpecs.STATUS_SPEC).valueFunction(JiraFunc.ISSUECONSTANT_ID).build());
    // the priority by its name (as text and in HTML) and as its item
    registerLoader(AttributeLoaders.derivedLoader(new AttributeSpec<>("priority", ValueFormat.TEXT), CoreAttributeSpecs.PRIORITY_SPEC).valueFunction(JiraFunc.ISSUECONSTANT_NAME).build());
    // Encodes the name so that characters such as < or & in a priority name show as text inside
    // HTML.
    registerLoader(AttributeLoaders.derivedLoader(new AttributeSpec<>("priority", ValueFormat.HTML), CoreAttributeSpecs.PRIORITY_SPEC)
      .valueFunction(priority -> Util.htmlEncode(JiraFunc.ISSUECONSTANT_NAME.la(priority))).build());
    // The ID form turns the loaded priority into its item identity through
    // CoreIdentities.priority.
    registerLoader(AttributeLoaders.derivedLoader(new AttributeSpec<>("priority", ValueFormat.ID), CoreAttributeSpecs.PRIORITY_SPEC).valueFunction(CoreIdentities::priority).build());
  }

  /**
   * Wraps a plain function as a loader for issue items only, so the function always receives an
   * Issue.
   */
  private static <T> AttributeLoader<T> issueLoader(AttributeSpec<T> spec, Function<Issue, ? extends T> function) {
    return AttributeLoaders.itemLoader(spec).itemType("com.almworks.jira.structure:type-issue").itemClass(Issue.class)
      .valueFunction(function).build();
  }
}
