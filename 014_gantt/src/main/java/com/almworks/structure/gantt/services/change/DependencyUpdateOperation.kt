/*
 * Lists kinds of dependency update, each paired with its i18nSuffix string; marked as public API.
 */
package com.almworks.structure.gantt.services.change

import com.atlassian.annotations.PublicApi

@PublicApi
enum class DependencyUpdateOperation(val i18nSuffix: String) {
    CREATED("created"),
    REMOVED("removed"),
    CHANGED_TYPE("changedType"),
    CHANGED_LEAD_LAG_TIME("changedLeadLagTime"),
    CHANGED("changed")
}
