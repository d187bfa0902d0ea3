/*
 * Web-resource key that the checker filter requests for administrators.
 */
package com.almworks.structure.gantt.checker

const val GANTT_CHECKER_RESOURCE_KEY = "com.almworks.structure.gantt:gantt-structure-checker-resource"
