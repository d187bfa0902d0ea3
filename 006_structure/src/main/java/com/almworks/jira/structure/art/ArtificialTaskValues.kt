/*
 * Holds one artificial task's field values as four layers: initial values, overrides, recorded
 * updates and a set of deleted keys. Reads are resolved across these layers by the private
 * getValue. The typed delegated properties for system fields, and the per-type custom-field
 * getters and setters, all read through getValue. Every setter writes into fieldUpdates and
 * removes the key's deletion mark. The two value maps are rebuilt from the same layers on each
 * access, with overrides only in the client map, and none of the mutable state is synchronized.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ATCustomFieldKey
import com.almworks.jira.structure.art.storage.ATFieldKey
import com.almworks.jira.structure.art.storage.ATSystemFieldKey
import com.almworks.jira.structure.art.storage.atFieldKey
import com.atlassian.jira.user.ApplicationUser
import java.sql.Timestamp
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Wraps the values of Artificial Task fields.
 *
 * Values may be overridden (see [override]); overridden values are visible only in [getValuesForClient].
 *
 * Changes on values (see [setUser], etc) are remembered as [updates] and deletion as [deleted].
 * Overriding has no effect on updates and deletion.
 *
 * Use [getValuesForClient] when need to contact client (JS).
 * Use [getValuesForServer] when need to update the storage.
 */
class ArtificialTaskValues(
    private val initialValues: Map<ATFieldKey, ArtificialTaskFieldValue?>
) {
    /**
     * Written only by override; read by getValue and valuesForClient, never by valuesForServer.
     */
    private val overridden = mutableMapOf<ATFieldKey, ArtificialTaskFieldValue?>()
    /**
     * A key mapped to null is an explicit update to no value. It differs from an absent key
     * because it hides the initial and overridden value, both in getValue and in both value maps.
     */
    private val fieldUpdates = mutableMapOf<ATFieldKey, ArtificialTaskFieldValue?>()
    /**
     * Takes precedence over every other layer. The setters remove a key from it again; clear and
     * setNull do not.
     */
    private val deletedFields = mutableSetOf<ATFieldKey>()

    /**
     * Returns the live mutable map typed as read-only rather than a copy, so a held reference
     * shows later changes.
     */
    val updates get() : Map<ATFieldKey, ArtificialTaskFieldValue?> = fieldUpdates

    val deleted get() : Set<ATFieldKey> = deletedFields

    /**
     * Map plus lets later operands win per key, and minus then drops the deleted keys. For
     * example, initial {A=1, B=2}, overridden {B=3}, updates {A=null} and no deletions give
     * {A=null, B=3}.
     */
    val valuesForClient: Map<ATFieldKey, ArtificialTaskFieldValue?> get() {
        return (initialValues + overridden + fieldUpdates) - deletedFields
    }

    /**
     * Same layering without the overrides. For the example above this yields {A=null, B=2}, and a
     * deleted key is dropped even if it also has an update.
     */
    val valuesForServer: Map<ATFieldKey, ArtificialTaskFieldValue?> get() {
        return (initialValues + fieldUpdates) - deletedFields
    }

    /**
     * A null override is stored as an entry too, so the key reads as null instead of falling back
     * to its initial value.
     */
    fun override(key: ATFieldKey, value: ArtificialTaskFieldValue?) {
        overridden[key] = value
    }

    /**
     * Returns false when the key was already deleted. Entries in fieldUpdates and overridden stay
     * in place but are hidden while the key is deleted, and a later set replaces the stored
     * update.
     */
    fun delete(field: ATFieldKey): Boolean {
        return deletedFields.add(field)
    }

    /**
     * Precedence is deleted, then updates, then overridden, then initial. The in checks mean a
     * null stored in a higher layer wins over a value below it. Because overridden is consulted
     * here, the typed property getters and custom-field getters also see overrides.
     */
    private fun getValue(field: ATFieldKey): ArtificialTaskFieldValue? {
        return when {
            field in deletedFields -> null
            field in fieldUpdates -> fieldUpdates[field]
            field in overridden -> overridden[field]
            else -> initialValues[field]
        }
    }

    /**
     * The deletion mark is dropped first so the new update becomes visible. The converter runs
     * only for a non-null value; a null value stores an explicit null entry.
     */
    private fun <T> setValue(field: ATFieldKey, value: T?, conv: (T) -> ArtificialTaskFieldValue) {
        deletedFields -= field
        fieldUpdates[field] = when {
            value != null -> conv(value)
            else -> null
        }
    }

    /**
     * Inner class so the delegate can reach the outer layers. The one-argument getValue call
     * resolves to the outer private getValue, since this class's own getValue takes two arguments.
     * setValue is qualified with the outer this because both setValue functions take three
     * parameters.
     */
    private inner class StringProperty(val field: ATFieldKey) : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? {
            // The safe cast yields null, rather than throwing, when the stored value has another
            // type.
            return (getValue(field) as? StringValue)?.value
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            this@ArtificialTaskValues.setValue(field, value, ArtificialTaskValuesStringPropertySetValueClosure)
        }
    }

    private inner class LongProperty(val field: ATFieldKey) : ReadWriteProperty<Any, Long?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long? {
            return (getValue(field) as? LongValue)?.value
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long?) {
            this@ArtificialTaskValues.setValue(field, value, ArtificialTaskValuesLongPropertySetValueClosure)
        }
    }

    private inner class UserProperty(val field: ATFieldKey) : ReadWriteProperty<Any, ApplicationUser?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): ApplicationUser? {
            return (getValue(field) as? UserValue)?.value
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: ApplicationUser?) {
            this@ArtificialTaskValues.setValue(field, value, ArtificialTaskValuesUserPropertySetValueClosure)
        }
    }

    private inner class TextProperty(val field: ATFieldKey) : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? {
            return (getValue(field) as? TextValue)?.value
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            this@ArtificialTaskValues.setValue(field, value, ArtificialTaskValuesTextPropertySetValueClosure)
        }
    }

    private inner class DateProperty(val field: ATFieldKey) : ReadWriteProperty<Any, LocalDate?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): LocalDate? {
            return (getValue(field) as? DateValue)?.value
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: LocalDate?) {
            this@ArtificialTaskValues.setValue(field, value, ArtificialTaskValuesDatePropertySetValueClosure)
        }
    }

    private inner class DateTimeProperty(val field: ATFieldKey) : ReadWriteProperty<Any, LocalDateTime?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): LocalDateTime? {
            // A stored DateTimeValue is read back through toLocalDateTime on its wrapped value.
            return (getValue(field) as? DateTimeValue)?.value?.toLocalDateTime()
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: LocalDateTime?) {
            this@ArtificialTaskValues.setValue(field, value, ArtificialTaskValuesDateTimePropertySetValueClosure)
        }
    }

    private inner class DurationProperty(val field: ATFieldKey) : ReadWriteProperty<Any, Duration?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Duration? {
            // The Duration comes from the stored value's own toDuration conversion.
            return (getValue(field) as? DurationValue)?.toDuration()
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Duration?) {
            this@ArtificialTaskValues.setValue(field, value, ArtificialTaskValuesDurationPropertySetValueClosure)
        }
    }

    private inner class LongListProperty(val field: ATFieldKey) : ReadWriteProperty<Any, List<Long>?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): List<Long>? {
            // Any other stored type makes the cast, and so the result, null.
            return (getValue(field) as? LongListValue)?.toList()
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: List<Long>?) {
            this@ArtificialTaskValues.setValue(field, value, ArtificialTaskValuesLongListPropertySetValueClosure)
        }
    }

    private inner class StringListProperty(val field: ATFieldKey) : ReadWriteProperty<Any, List<String>?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): List<String>? {
            return (getValue(field) as? StringListValue)?.value
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: List<String>?) {
            this@ArtificialTaskValues.setValue(field, value, ArtificialTaskValuesStringListPropertySetValueClosure)
        }
    }

    /**
     * Each property gets its own delegate per instance, bound to one system field key. Assigning
     * to it goes through setValue, so the change shows up in updates, while reads also reflect
     * overrides and deletions.
     */
    var affectedVersionIds by LongListProperty(ATSystemFieldKey(ArtificialTaskField.AFFECTED_VERSION_IDS))
    var assigneeId by UserProperty(ATSystemFieldKey(ArtificialTaskField.ASSIGNEE_ID))
    var comment by TextProperty(ATSystemFieldKey(ArtificialTaskField.COMMENT))
    var componentIds by LongListProperty(ATSystemFieldKey(ArtificialTaskField.COMPONENT_IDS))
    var creator by UserProperty(ATSystemFieldKey(ArtificialTaskField.CREATOR))
    var created by DateTimeProperty(ATSystemFieldKey(ArtificialTaskField.CREATED))
    var duedate by DateProperty(ATSystemFieldKey(ArtificialTaskField.DUEDATE))
    var environment by TextProperty(ATSystemFieldKey(ArtificialTaskField.ENVIRONMENT))
    var fixVersionIds by LongListProperty(ATSystemFieldKey(ArtificialTaskField.FIX_VERSION_IDS))
    var originalEstimate by DurationProperty(ATSystemFieldKey(ArtificialTaskField.ORIGINAL_ESTIMATE))
    var priorityId by StringProperty(ATSystemFieldKey(ArtificialTaskField.PRIORITY_ID))
    var remainingEstimate by DurationProperty(ATSystemFieldKey(ArtificialTaskField.REMAINING_ESTIMATE))
    var reporterId by UserProperty(ATSystemFieldKey(ArtificialTaskField.REPORTER_ID))
    var resolutionDate by DateTimeProperty(ATSystemFieldKey(ArtificialTaskField.RESOLUTION_DATE))
    var resolutionId by StringProperty(ATSystemFieldKey(ArtificialTaskField.RESOLUTION_ID))
    var statusId by StringProperty(ATSystemFieldKey(ArtificialTaskField.STATUS_ID))
    var timeSpent by DurationProperty(ATSystemFieldKey(ArtificialTaskField.TIMESPENT))
    var updated by DateTimeProperty(ATSystemFieldKey(ArtificialTaskField.UPDATED))
    var labels by StringListProperty(ATSystemFieldKey(ArtificialTaskField.LABELS))

    var projectId by LongProperty(ATSystemFieldKey(ArtificialTaskField.PROJECT_ID))
    var issueTypeId by LongProperty(ATSystemFieldKey(ArtificialTaskField.ISSUETYPE_ID))
    var name by StringProperty(ATSystemFieldKey(ArtificialTaskField.NAME))
    var description by StringProperty(ATSystemFieldKey(ArtificialTaskField.DESCRIPTION))

    /**
     * Only the custom-field delete path is given here; setLong and the other custom-field setters
     * remove the key from deletedFields again, so a later set is recorded in updates and is
     * visible through getValue and both value maps.
     */
    fun delete(customFieldId: Long): Boolean {
        return deletedFields.add(ATCustomFieldKey(customFieldId))
    }

    /**
     * Records an explicit null update, which hides the initial and overridden value. deletedFields
     * is left unchanged, so a deleted field stays deleted.
     */
    fun clear(field: ATFieldKey) {
        fieldUpdates[field] = null
    }

    /**
     * Builds the key with atFieldKey, while delete(customFieldId) uses the ATCustomFieldKey
     * constructor directly.
     */
    operator fun get(customFieldId: Long): ArtificialTaskFieldValue? {
        return getValue(atFieldKey(customFieldId))
    }

    /**
     * The update is built before the deletion mark is removed. A null value still records an
     * explicit null entry, which hides any initial or overridden value.
     */
    fun setLong(customFieldId: Long, value: Long?) {
        val field = atFieldKey(customFieldId)
        val update = when {
            value != null -> LongValue(value)
            else -> null
        }
        deletedFields -= field
        fieldUpdates[field] = update
    }

    fun setDouble(customFieldId: Long, value: Double?) {
        val field = atFieldKey(customFieldId)
        val update = when {
            value != null -> DoubleValue(value)
            else -> null
        }
        deletedFields -= field
        fieldUpdates[field] = update
    }

    fun setString(customFieldId: Long, value: String?) {
        val field = atFieldKey(customFieldId)
        val update = when {
            value != null -> StringValue(value)
            else -> null
        }
        deletedFields -= field
        fieldUpdates[field] = update
    }

    fun setLocalDate(customFieldId: Long, value: LocalDate?) {
        val field = atFieldKey(customFieldId)
        val update = when {
            value != null -> DateValue(value)
            else -> null
        }
        deletedFields -= field
        fieldUpdates[field] = update
    }

    fun setLocalDateTime(customFieldId: Long, value: LocalDateTime?) {
        val field = atFieldKey(customFieldId)
        val update = when {
            // Timestamp.valueOf takes the LocalDateTime's date and time fields as they are, so the
            // stored timestamp keeps the same wall-clock value.
            value != null -> DateTimeValue(Timestamp.valueOf(value))
            else -> null
        }
        deletedFields -= field
        fieldUpdates[field] = update
    }

    fun setUser(customFieldId: Long, value: ApplicationUser?) {
        val field = atFieldKey(customFieldId)
        val update = when {
            value != null -> UserValue(value)
            else -> null
        }
        deletedFields -= field
        fieldUpdates[field] = update
    }

    fun setText(customFieldId: Long, value: String?) {
        val field = atFieldKey(customFieldId)
        val update = when {
            value != null -> TextValue(value)
            else -> null
        }
        deletedFields -= field
        fieldUpdates[field] = update
    }

    fun setLongList(customFieldId: Long, value: List<Long>?) {
        val field = atFieldKey(customFieldId)
        val update = when {
            value != null -> LongListValue(value)
            else -> null
        }
        deletedFields -= field
        fieldUpdates[field] = update
    }

    fun setStringList(customFieldId: Long, value: List<String>?) {
        val field = atFieldKey(customFieldId)
        val update = when {
            value != null -> StringListValue(value)
            else -> null
        }
        deletedFields -= field
        fieldUpdates[field] = update
    }

    /**
     * Same effect as clear for a custom field key: an explicit null update, with any deletion mark
     * kept.
     */
    fun setNull(customFieldId: Long) {
        fieldUpdates[atFieldKey(customFieldId)] = null
    }

    /**
     * A missing, deleted or null entry returns null before any conversion runs; otherwise the
     * result depends on the stored value's as-conversion.
     */
    fun getLong(customFieldId: Long): Long? {
        return this[customFieldId]?.asLong()
    }

    fun getDouble(customFieldId: Long): Double? {
        return this[customFieldId]?.asDouble()
    }

    fun getDate(customFieldId: Long): LocalDate? {
        return this[customFieldId]?.asLocalDate()
    }

    fun getString(customFieldId: Long): String? {
        return this[customFieldId]?.asString()
    }

    fun getText(customFieldId: Long): String? {
        return this[customFieldId]?.asText()
    }

    fun getTimestamp(customFieldId: Long): Timestamp? {
        return this[customFieldId]?.asTimestamp()
    }

    fun getUser(customFieldId: Long): ApplicationUser? {
        return this[customFieldId]?.asUser()
    }
}
