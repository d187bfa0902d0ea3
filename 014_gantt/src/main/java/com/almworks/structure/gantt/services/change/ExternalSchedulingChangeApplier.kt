package com.almworks.structure.gantt.services.change

/**
 * Key for the message shown when the manual-scheduling custom field has not been configured.
 */
private const val MANUAL_NOT_CONFIGURED_KEY = "s.gantt.update.manual-cf-not-configured"
private const val START = "start"
private const val FINISH = "finish"
private const val MILESTONE_DATE = "deadline"
