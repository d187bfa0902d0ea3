/*
 * Maps an issue type to its translated name, exposed as a String-valued function.
 */
package com.almworks.jira.structure.extension.attribute

import com.atlassian.jira.issue.issuetype.IssueType

object ArtificialTaskAttributeProviderClosure13 : (IssueType) -> String {
  override fun invoke(it: IssueType) = it.nameTranslation
}
