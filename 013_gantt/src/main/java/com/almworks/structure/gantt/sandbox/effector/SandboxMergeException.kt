/*
 * Exception carrying a translatable message key and parameters, which resolve reports as an error
 * response.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.util.I18nText

class SandboxMergeException(val i18nMessage : I18nText) : Exception() {

    constructor(i18nKey : String, vararg parameters : Any?) : this(I18nText(i18nKey, *parameters))
}
