/*
 * Specializes the single custom field effect for user fields. A user key becomes a user identity,
 * and a key that resolves to no user blocks the context with a no-user message. Otherwise the
 * field is written with the resolved user's name.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;

class SingleUserCustomFieldEffect extends SingleCustomFieldEffect<ApplicationUser> {
  public SingleUserCustomFieldEffect(ItemResolver itemResolver, IssueService issueService, CustomFieldManager customFieldManager,
    long issueId, @NotNull String fieldId, String userKey)
  {
    super(itemResolver, issueService, customFieldManager, issueId, fieldId, userKey == null ? null : CoreIdentities.user(userKey),
      ApplicationUser.class, "s.ext.gen.grouper.issuefield.block.custom.no-user");
  }

  @Override
  protected void updateIssueParameters(IssueInputParameters iip, ApplicationUser value) {
    // Replaces the identity-based write. value is null when userKey was null, and it is then
    // passed as is to getUserName.
    iip.addCustomFieldValue(myFieldId, StructureUtil.getUserName(value));
  }
}
