package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegration;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sets an issue's service desk request type (by id; null: none) through the issue service, after the service desk
 * integration has validated the change.
 */
class SetServiceRequestTypeEffect extends IssueEffect {
  private final ServiceDeskIntegration myServiceDeskIntegration;
  private final StructurePluginHelper myHelper;
  @Nullable private final Integer myFromId;
  @Nullable private final Integer myToId;

  public SetServiceRequestTypeEffect(ItemResolver itemResolver, IssueService issueService,
    ServiceDeskIntegration serviceDeskIntegration, StructurePluginHelper helper, Issue issue,
    @Nullable Integer fromId, @Nullable Integer toId)
  {
    super(itemResolver, issueService, issue.getId());
    myServiceDeskIntegration = serviceDeskIntegration;
    myHelper = helper;
    myFromId = fromId;
    myToId = toId;
  }

  @Override
  protected void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context) {
    // The service desk integration validates first. A missing request type field also blocks the
    // effect.
    ServiceResult validation = myServiceDeskIntegration.validateUpdate(issue, myFromId, myToId);
    CustomField field = myServiceDeskIntegration.getRequestTypeField();
    if (!validation.isValid() || field == null) {
      context.block(CommonUtil.asErrorMessage(validation.getErrorCollection()));
      return;
    }
    IssueInputParameters iip = myIssueService.newIssueInputParameters();
    // Values not given here are kept, so only the request type field changes.
    iip.setRetainExistingValuesWhenParameterNotProvided(true, true);
    // Null clears the request type. Otherwise the ID is passed as a string.
    iip.addCustomFieldValue(field.getId(), myToId == null ? null : String.valueOf(myToId));
    // Validated as the current user, who is also the user that runs the update later.
    IssueService.UpdateValidationResult vr = myIssueService.validateUpdate(myHelper.getUser(), issue.getId(), iip);
    if (!vr.isValid()) {
      context.block(CommonUtil.asErrorMessage(vr.getErrorCollection()));
      return;
    }
    // Only validation happens now. The update runs when the effect is carried out, and a failure
    // there is thrown as ITEM_EDIT_DENIED.
    context.effect(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.effect.request-type", issue.getKey()), () -> {
      IssueService.IssueResult result = myIssueService.update(myHelper.getUser(), vr);
      if (!result.isValid()) {
        throw StructureErrors.ITEM_EDIT_DENIED.withMessage(CommonUtil.asErrorMessage(result.getErrorCollection()));
      }
    });
  }
}
