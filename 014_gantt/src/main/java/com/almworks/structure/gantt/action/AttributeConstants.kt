/*
 * Defines a message key for an unconfigured manual field.
 */
package com.almworks.structure.gantt.action

const val MANUAL_NOT_CONFIGURED_KEY = "s.gantt.update.manual-cf-not-configured"
