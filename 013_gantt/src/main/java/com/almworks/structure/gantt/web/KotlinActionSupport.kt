package com.almworks.structure.gantt.web

/**
 * Base of the add-on's web actions written in Kotlin.
 */
abstract class KotlinActionSupport : GanttActionSupport()
