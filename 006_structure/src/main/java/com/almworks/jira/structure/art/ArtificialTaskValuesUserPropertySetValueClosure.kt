/*
 * Wraps a Jira ApplicationUser in a UserValue for an artificial task field.
 */
package com.almworks.jira.structure.art

import com.atlassian.jira.user.ApplicationUser

internal object ArtificialTaskValuesUserPropertySetValueClosure : (ApplicationUser) -> UserValue {
    override fun invoke(value: ApplicationUser) = UserValue(value)
}
