/*
 * Builds DURATION attribute loaders for the three issue time-tracking fields in
 * DURATION_ACCESSORS, looked up by attribute id. Any other id yields null, so the provider
 * declines that spec. IssueFieldRenderingProvider reuses the same map to decide which fields get
 * duration formatting.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Time tracking fields on issues, exported as DURATION attributes.
 */
public class IssueDurationFieldProvider implements AttributeLoaderProvider {
  /**
   * Keys are also issue field ids, because IssueFieldRenderingProvider looks this map up by the id
   * it converts from a spec.
   */
  public static final Map<String, La<Issue, Long>> DURATION_ACCESSORS = ImmutableMap.of(
      "timespent", JiraFunc.ISSUE_TIME_SPENT,
      "timeestimate", JiraFunc.ISSUE_REMAINING_ESTIMATE,
      "timeoriginalestimate", JiraFunc.ISSUE_ORIGINAL_ESTIMATE);

  @Nullable @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> spec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    String id = spec.getId();
    La<Issue,Long> da = DURATION_ACCESSORS.get(id);
    // Null for an id with no accessor means this provider does not handle the spec.
    return da == null ? null :
        AttributeLoaders.itemLoader(spec.as(ValueFormat.DURATION)).itemType("com.almworks.jira.structure:type-issue")
            .itemClass(Issue.class).valueFunction(issue -> {
              // the issue keeps these in seconds; a DURATION value is in milliseconds (as its readers take it)
              Long seconds = da.la(issue);
              // A missing value stays null instead of becoming zero; for example, 5400 seconds
              // becomes 5400000.
              return seconds == null ? null : seconds * 1000;
            }).build();
  }
}
