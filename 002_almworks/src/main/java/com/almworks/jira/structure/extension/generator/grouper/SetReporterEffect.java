/*
 * Records a reporter change for one issue. When asked for update parameters, it writes the stored
 * reporter key into the issue input parameters and returns a localized explanation that names the
 * issue key.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;

import org.jetbrains.annotations.NotNull;

class SetReporterEffect extends UpdateIssueEffect {
  private final String myReporterKey;

  public SetReporterEffect(ItemResolver itemResolver, IssueService issueService, long issueId, String reporterKey) {
    super(itemResolver, issueService, issueId);
    myReporterKey = reporterKey;
  }

  @Override
  protected String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context) {
    // The constructor's key is handed to setReporterId unchanged, and this class does no user
    // lookup of its own.
    iip.setReporterId(myReporterKey);
    return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.effect.reporter", issue.getKey());
  }
}
