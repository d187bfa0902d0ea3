/*
 * Base for effects that set an issue's labels through LabelService. apply asks the subclass for
 * the target label set and validates setting it as the current Structure user. If validation
 * fails, it blocks with the errors; otherwise it registers an effect with a localized explanation
 * and an action that calls setLabels with the same user and validation result.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

abstract class LabelsEffect extends IssueEffect {
  private final LabelService myLabelService;

  public LabelsEffect(ItemResolver itemResolver, IssueService issueService, LabelService labelService, long issueId) {
    super(itemResolver, issueService, issueId);
    myLabelService = labelService;
  }

  @Override
  protected void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context) {
    Set<String> labels = getLabels(issue);
    ApplicationUser user = StructureAuth.getUser();
    // Validation uses the stored issue id rather than issue.getId(), and both the user and vr are
    // captured by the action registered below.
    LabelService.SetLabelValidationResult vr = myLabelService.validateSetLabels(user, myIssueId, labels);
    if (!vr.isValid()) {
      context.block(CommonUtil.asErrorMessage(vr.getErrorCollection()));
      return;
    }
    String explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.effect.labels", issue.getKey());
    context.effect(explanation, () -> myLabelService.setLabels(user, vr, true, true));
  }

  @NotNull
  protected abstract Set<String> getLabels(@NotNull Issue issue);
}
