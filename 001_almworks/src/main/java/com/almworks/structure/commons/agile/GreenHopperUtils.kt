/*
 * Unwraps Jira and GreenHopper service outcomes into nullable values. Errors of an invalid outcome
 * go to a consumer the caller supplies. The extension form simply delegates to the two-argument
 * GreenHopper function.
 */
package com.almworks.structure.commons.agile

fun <T> getOutcomeValue(outcome: com.atlassian.jira.bc.ServiceOutcome<T>?, errorConsumer: (String)->Unit): T? {
    if (outcome == null) {
        return null
    }
    if (!outcome.isValid) {
        // The error text is the message collection's toString, falling back to empty text when the
        // collection or its messages are null; the consumer always runs before null is returned.
        errorConsumer.invoke(outcome.errorCollection?.errorMessages?.toString() ?: "")
        return null
    } else {
        return outcome.get()
    }
}

fun <T> getGhOutcomeValue(outcome: com.atlassian.greenhopper.service.ServiceOutcome<T>?, errorConsumer: (String)->Unit): T? {
    if (outcome == null) {
        return null
    }
    if (!outcome.isValid) {
        errorConsumer(outcome.errors.toString())
        return null
    } else {
        return outcome.value
    }
}

/**
 * JvmName is needed because on the JVM this extension has the same name and parameter types as the
 * top-level function above, which would clash.
 */
@JvmName("getGhOutcomeValueOf")
fun <T> com.atlassian.greenhopper.service.ServiceOutcome<T>?.getGhOutcomeValue(errorConsumer: (String)->Unit): T? = getGhOutcomeValue(this, errorConsumer)
