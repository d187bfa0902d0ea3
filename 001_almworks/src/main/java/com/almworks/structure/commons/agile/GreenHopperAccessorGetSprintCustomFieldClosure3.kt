/*
 * Function object that asks a ManagedCustomFieldsService for its sprint custom field and unwraps
 * the outcome through getOutcomeValue, giving null for a null or invalid outcome and passing any
 * error text to GreenHopperAccessorGetSprintCustomFieldClosure3x1.
 */
package com.almworks.structure.commons.agile

import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService
import com.atlassian.jira.issue.fields.CustomField

internal object GreenHopperAccessorGetSprintCustomFieldClosure3 : (ManagedCustomFieldsService) -> CustomField? {

    override fun invoke(service: ManagedCustomFieldsService): CustomField? {
        return getOutcomeValue(service.sprintCustomField, GreenHopperAccessorGetSprintCustomFieldClosure3x1)
    }
}
