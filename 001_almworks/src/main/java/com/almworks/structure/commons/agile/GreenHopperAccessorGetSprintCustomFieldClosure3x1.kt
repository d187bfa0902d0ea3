package com.almworks.structure.commons.agile

/**
 * Logs the errors that the sprint custom field lookup returned.
 */
internal object GreenHopperAccessorGetSprintCustomFieldClosure3x1 : (String) -> Unit {
    /**
     * The error text is passed through unchanged under a fixed method name.
     */
    override fun invoke(errors: String) {
        GreenHopperAccessor.logError("getSprintCustomField()", errors)
    }
}
