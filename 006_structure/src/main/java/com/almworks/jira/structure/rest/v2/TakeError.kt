/*
 * Carries an i18n message key and the rejected value when a conversion fails.
 */
package com.almworks.jira.structure.rest.v2

class TakeError(val i18nKey: String, val arg: Any? = null) : Exception()
