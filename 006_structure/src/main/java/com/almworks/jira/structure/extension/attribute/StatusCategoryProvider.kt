package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.util.Util
import com.atlassian.jira.issue.status.category.StatusCategory

/**
 * A status category as HTML (written from its caller, `ArtificialTaskAttributeProvider`): the host's status lozenge,
 * coloured by the category, with the category's alias (else its key) as the text.
 */
object StatusCategoryProvider {
  /**
   * The colour name and the text are both HTML-encoded; a missing colour name leaves the bare
   * class prefix, so no colour class applies.
   */
  @JvmStatic
  fun statusCategoryHtml(category: StatusCategory): String =
    "<span class=\"aui-lozenge jira-issue-status-lozenge-" + Util.htmlEncode(category.colorName.orEmpty()) + "\">" +
      Util.htmlEncode(category.primaryAlias ?: category.key) + "</span>"
}
