/*
 * Renders one label as an HTML list-item lozenge, encoding it once for both title and text.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.util.Util

internal object LabelsHtmlEncoder : (String) -> CharSequence {
  override fun invoke(label: String): CharSequence =
    Util.htmlEncode(label).let {
      "<li><a class='lozenge nolink' title='$it'>" +
        "<span>$it</span>" +
      "</a></li>"
    }
}
