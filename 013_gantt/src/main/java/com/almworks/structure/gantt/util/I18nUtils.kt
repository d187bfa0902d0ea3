/*
 * Chooses singular or plural message text for a count.
 */
package com.almworks.structure.gantt.util

import com.atlassian.jira.util.I18nHelper
import kotlin.math.abs

fun I18nHelper.getTextWithQuantity(i18nKey: String, quantity: Int) : String {
    // Both 1 and -1 take the .1 key; 0 and 2 take .n.
    return if (abs(quantity) == 1)
        getText("$i18nKey.1", quantity)
    else
        getText("$i18nKey.n", quantity);
}
