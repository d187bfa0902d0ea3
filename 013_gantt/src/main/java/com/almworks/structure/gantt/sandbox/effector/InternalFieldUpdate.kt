/*
 * Pairs an internal field with a typed value and a formatter, and hands persistence, reading,
 * comparison and naming to the field. fromEffectValue builds an instance from an untyped effect
 * value. The result can update an existing BarAttributesAO row, supply a DBParam for a new one, or
 * be described.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import net.java.ao.DBParam

data class InternalFieldUpdate<T : Any>(val field: InternalField<T>, val value: T?, val formatter: InternalFieldUpdateFormatter) {
    fun update(ao: BarAttributesAO) = field.update(ao, value)
    fun create(): DBParam = field.create(value)
    /**
     * With no row, this yields null without consulting the field.
     */
    fun current(ao: BarAttributesAO?): T? = ao?.let { field.current(it) }
    fun describe(): InternalFieldUpdateDescription = formatter.format(field.describeName(), value)

    /**
     * A true comparator result counts as unchanged, so this is true when the values differ.
     */
    fun isValueChanged(oldValue: Any?) = !field.comparator(value, oldValue)

    companion object {
        @Throws(SandboxMergeException::class)
        fun <T : Any> fromEffectValue(field: InternalField<T>, value: Any?, formatter: InternalFieldUpdateFormatter = InternalFieldUpdateFormatter.TextInternalFieldUpdateFormatter): InternalFieldUpdate<T> {
            val castedValue = try {
                field.castValue(value)
            } catch (e: IllegalArgumentException) {
                throw SandboxMergeException("s.gantt.sandbox.effector.provider.error.wrong-value", value, field.effectParameterName)
            }
            return InternalFieldUpdate(field, castedValue, formatter)
        }
    }
}
