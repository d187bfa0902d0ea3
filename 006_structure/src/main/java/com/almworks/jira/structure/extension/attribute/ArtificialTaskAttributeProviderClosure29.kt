/*
 * Maps any issue constant to its translated name, exposed as a String-valued function.
 */
package com.almworks.jira.structure.extension.attribute

import com.atlassian.jira.issue.IssueConstant

object ArtificialTaskAttributeProviderClosure29 : (IssueConstant) -> String {
  override fun invoke(it: IssueConstant) = it.nameTranslation
}
