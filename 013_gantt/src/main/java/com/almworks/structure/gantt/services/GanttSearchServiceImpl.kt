package com.almworks.structure.gantt.services

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat

/**
 * Requests the "icon" attribute as HTML-formatted strings.
 */
private val ICON_HTML: AttributeSpec<String> = AttributeSpec("icon", ValueFormat.HTML)
