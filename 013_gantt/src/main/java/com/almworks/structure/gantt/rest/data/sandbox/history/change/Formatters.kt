/*
 * Shared message key prefix and parameter placeholder used by the formatters.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

const val I18N_PREFIX = "s.gantt.sandbox.history.dialog.field"
const val PARAM_PLACEHOLDER = "{param}"
