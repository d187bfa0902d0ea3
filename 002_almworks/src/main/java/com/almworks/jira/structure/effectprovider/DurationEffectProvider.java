/*
 * Base class for effects that set one time-tracking duration. Subclasses supply getValueFromIssue
 * and setValueToIssue. resolve reads the stored duration, compares it with the issue's value, and
 * runs an issue update only when they differ. The duration parameter resolves a long under the
 * subclass's key and is described in the current user's duration format.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public abstract class DurationEffectProvider extends SingleValueEffectProvider {
  protected final EffectProviderParameter<Long> myValueParameter;
  private final FormatHelper myFormatHelper;

  public DurationEffectProvider(ItemResolver itemResolver, IssueService issueService,
    FormatHelper formatHelper, String valueKey)
  {
    super(itemResolver, issueService, valueKey, "timetracking");
    // Registered in the constructor rather than at the field, because the key arrives as a
    // constructor argument.
    myValueParameter = addParameter(new DurationParameter(valueKey));
    myFormatHelper = formatHelper;
  }

  protected abstract Long getValueFromIssue(Issue issue);

  protected abstract void setValueToIssue(IssueInputParameters iip, Long value);

  @Override
  protected Response<RunnableE<StructureException>> resolve(Issue issue, ResolvedParameters resolvedParameters) {
    final Long value = resolvedParameters.get(myValueParameter);
    final Long oldValue = getValueFromIssue(issue);
    // Two values also count as equal when they format to the same text for the current user, so a
    // difference too small to show triggers no update. Null formats as "".
    if (Objects.equals(value, oldValue) || Objects.equals(format(value), format(oldValue)))
      return Response.value(null);
    return updateIssueRunnable(issue, resolvedParameters, iip -> setValueToIssue(iip, value));
  }

  protected String format(Long value) {
    // Null becomes an empty string, so two nulls compare equal in resolve.
    return value == null ? "" : myFormatHelper.formatDurationForCurrentUser(value);
  }

  @Override
  protected EffectProviderParameter<?> getValueParameter() {
    return myValueParameter;
  }

  protected class DurationParameter extends AbstractParameter<Long> {
    protected DurationParameter(String key) {
      super(key);
    }

    @Override
    public Response<Long> resolve(StoredEffect effect) {
      // Reads the single long stored under this parameter's key in the effect parameters.
      return Response.value(StructureUtil.getSingleParameterLong(effect.getParameters(), myKey));
    }

    @Override
    protected String describeExistingValue(@NotNull Long value) {
      return format(value);
    }
  }
}
