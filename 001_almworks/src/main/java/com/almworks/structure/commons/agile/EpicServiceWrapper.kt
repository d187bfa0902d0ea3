/*
 * Runs epic operations through GreenHopperAccessor, which looks up the agile EpicService and uses
 * false as the fallback result; setEpic links the given issues to an epic, or unlinks them when
 * the epic is null.
 */
package com.almworks.structure.commons.agile

import com.atlassian.greenhopper.service.issuelink.EpicService
import com.atlassian.greenhopper.service.issuelink.IssueLinkRequest
import com.atlassian.greenhopper.service.issuelink.IssueUnlinkRequest
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.user.ApplicationUser

/**
 * Allows working with the GreenHopper epic service, which may be unavailable
 */
class EpicServiceWrapper {
  fun isAvailable(): Boolean {
    return GreenHopperAccessor.withOptionalService(::getEpicService, { false }, { true })
  }

  fun setEpic(user: ApplicationUser, epic: Issue?, issues: Set<Issue>): Boolean {
    return GreenHopperAccessor.withOptionalService(::getEpicService, { false }, { epicService ->
      val epicResult = if (epic != null) {
        epicService.addIssuesToEpic(IssueLinkRequest.linkEpic(user, epic, issues))
      } else {
        epicService.removeEpicFromIssues(IssueUnlinkRequest.unlinkEpic(user, issues))
      }
      // The caller learns only whether the request result was valid.
      epicResult.isValid
    })
  }

  internal fun getEpicService(): EpicService? = GreenHopperAccessor.getComponent(EpicService::class.java)
}
