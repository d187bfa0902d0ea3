/*
 * Resolves a numeric issue id stored under its key to a Jira Issue through the ItemResolver. The
 * allowAbsent flag decides whether a missing id is an error; an id with no matching issue is
 * always an error. The class also gives the issue key text for an effect and the list of items the
 * effect touches.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class IssueParameter extends AbstractParameter<Issue> {
  private final ItemResolver myItemResolver;
  private final boolean myAllowAbsent;

  public IssueParameter(ItemResolver itemResolver, String key, boolean allowAbsent) {
    super(key);
    myItemResolver = itemResolver;
    myAllowAbsent = allowAbsent;
  }

  @Override
  public Response<Issue> resolve(StoredEffect currentEffect) {
    Long issueId = getSingleParameterLong(currentEffect);
    if (issueId == null) {
      // The error names the parameter "issue", whatever the actual key is.
      return myAllowAbsent ? Response.value(null) : Response.error("s.ext.effect.error.no-param", "issue");
    }

    Issue issue = myItemResolver.resolveItem(CoreIdentities.issue(issueId), Issue.class);
    if (issue == null) {
      return Response.error(new I18nText("s.ext.gen.block.no-issue"));
    }

    return Response.value(issue);
  }

  @Override
  public String describeExistingValue(@NotNull Issue value) {
    return value.getKey();
  }

  public String getIssueKey(ResolvedParameters resolvedParameters) {
    // Goes through resolvedParameters.describe and falls back to "<?>" when that description is
    // null.
    return Objects.toString(resolvedParameters.describe(this), "<?>");
  }

  public List<ItemIdentity> getAffectedItems(ResolvedParameters resolvedParameters) {
    // Reads the raw id without resolving it, so the issue identity is reported even if the issue
    // no longer resolves; a missing id gives an empty list.
    Long issueId = StructureUtil.getSingleParameterLong(resolvedParameters.getStoredEffect().getParameters(), getKey());
    return issueId == null ? Collections.emptyList() : Collections.singletonList(CoreIdentities.issue(issueId));
  }
}
