package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.column.AttributeContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api2g.attribute.loader.LaAttributeLoader;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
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
   * Keys are issue field ids; IssueFieldRenderingProvider reuses this map to pick duration
   * formatting over generic field rendering, so a key added here changes both providers.
   */
  public static final Map<String, La<Issue, Long>> DURATION_ACCESSORS = ImmutableMap.of(
      "timespent", JiraFunc.ISSUE_TIME_SPENT,
      "timeestimate", JiraFunc.ISSUE_REMAINING_ESTIMATE,
      "timeoriginalestimate", JiraFunc.ISSUE_ORIGINAL_ESTIMATE);

  @Nullable @Override
  public AttributeLoader<?> createAttributeLoader(AttributeSpec<?> spec, @NotNull AttributeContext context) throws StructureColumnException {
    String id = spec.getId();
    // An id not in the map yields null, meaning this provider does not handle the spec and another
    // provider may.
    La<Issue,Long> da = DURATION_ACCESSORS.get(id);
    // The loader only applies to items of the issue type, so other item types get no duration
    // value from it.
    return da == null ? null :
        new LaAttributeLoader(spec.as(ValueFormat.DURATION), Issue.class,
            da, new String[]{"com.almworks.jira.structure:type-issue"});
  }
}
