/*
 * Models the value for one issue field as a closed set of data-class variants, each fixing the
 * value's type. The value may be null for every variant except Warning.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.util.I18nText
import com.atlassian.jira.issue.customfields.option.Option
import com.atlassian.jira.user.ApplicationUser

/**
 * Sealed class to describe effector value of some field of issue
 * field type is defined by corresponding sub-classes
 */
internal sealed class IssueFieldValue<T> {

    /**
     * Each variant overrides this with its own concrete type, so a `when` over the sealed class
     * yields a typed value without casts.
     */
    abstract val value: T?

    data class Date(
        override val value: java.util.Date?
    ) : IssueFieldValue<java.util.Date>()

    /**
     * Assignee, Reporter and User all carry an ApplicationUser; only the variant tells them apart,
     * and data-class equality compares the class too, so Assignee(u) never equals Reporter(u).
     */
    data class Assignee(
        override val value: ApplicationUser?
    ) : IssueFieldValue<ApplicationUser>()

    data class Reporter(
        override val value: ApplicationUser?
    ) : IssueFieldValue<ApplicationUser>()

    data class Number(
        override val value: Double?
    ) : IssueFieldValue<Double>()

    data class Text(
        override val value: String?
    ) : IssueFieldValue<String>()

    data class SingleSelect(
        override val value: Option?
    ) : IssueFieldValue<Option>()

    data class CascadeSelect(
        override val value: Option?
    ) : IssueFieldValue<Option>()

    data class OriginalEstimate(
        override val value: Long?
    ) : IssueFieldValue<Long>()

    data class RemainingEstimate(
        override val value: Long?
    ) : IssueFieldValue<Long>()

    data class User(
        override val value: ApplicationUser?
    ) : IssueFieldValue<ApplicationUser>()

    data class Sprint(
        override val value: Long?
    ) : IssueFieldValue<Long>()

    /**
     * The only variant whose value is declared non-null.
     */
    data class Warning(
        override val value: I18nText
    ) : IssueFieldValue<I18nText>()
}
