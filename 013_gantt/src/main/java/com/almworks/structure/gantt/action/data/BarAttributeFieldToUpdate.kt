/*
 * Each object binds one attribute of BarAttributesAO to its setter, its getter and its database
 * column name, so a caller can pass the field as a value instead of naming the accessors. Use
 * update to change an entity that already exists, or create to build a DBParam for a new row.
 * Because the class is sealed, the list of objects below is the complete set.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import net.java.ao.DBParam
import kotlin.reflect.KFunction

sealed class BarAttributeFieldToUpdate<T>(val set: KFunction<Unit>,
                                          val get: KFunction<T?>,
                                          val fieldName: String) {

    // Stores the new value and returns the one it replaced
    @Suppress("UNCHECKED_CAST")
    fun update(target: BarAttributesAO, value: T?) : T? {
        // The function references are cast to plain function types and called directly. The getter
        // runs before the setter so that the old value is read before it is overwritten.
        val oldValue = (get as (BarAttributesAO) -> T?)(target)
        (set as (BarAttributesAO, T?) -> Unit)(target, value)
        return oldValue
    }

    /**
     * This does not touch any entity. It pairs fieldName with the value, and null is passed
     * through unchanged.
     */
    fun create(value: T?): DBParam = DBParam(fieldName, value)

    object DurationField: BarAttributeFieldToUpdate<Long>(BarAttributesAO::setFixedDuration, BarAttributesAO::fixedDuration::get, "C_FIXED_DURATION")

    object LevelingPriorityField: BarAttributeFieldToUpdate<Int>(BarAttributesAO::setLevelingPriority, BarAttributesAO::levelingPriority::get, "C_LEVELING_PRIORITY")

    object AutoScheduledField: BarAttributeFieldToUpdate<Boolean>(BarAttributesAO::setAutoScheduled, BarAttributesAO::isAutoScheduled::get, "C_AUTO_SCHEDULE")

    object MaxCapacityField: BarAttributeFieldToUpdate<Double>(BarAttributesAO::setMaxCapacity, BarAttributesAO::maxCapacity::get, "C_MAX_CAPACITY")

    object EstimateField: BarAttributeFieldToUpdate<Long>(BarAttributesAO::setEstimate, BarAttributesAO::estimate::get, "C_ESTIMATE")

    /**
     * The column name here differs from the property name. Only create uses fieldName, while
     * update goes through the accessors.
     */
    object MilestoneDateField: BarAttributeFieldToUpdate<Long>(BarAttributesAO::setMilestoneDate, BarAttributesAO::milestoneDate::get, "C_DEADLINE")

    object ManualFinishField: BarAttributeFieldToUpdate<Long>(BarAttributesAO::setManualFinish, BarAttributesAO::manualFinish::get, "C_MANUAL_FINISH")

    object ManualStartField: BarAttributeFieldToUpdate<Long>(BarAttributesAO::setManualStart, BarAttributesAO::manualStart::get, "C_MANUAL_START")

    object TypeField: BarAttributeFieldToUpdate<String>(BarAttributesAO::setType, BarAttributesAO::type::get, "C_TYPE")

    object RapidViewIdField: BarAttributeFieldToUpdate<Long>(BarAttributesAO::setRapidViewId, BarAttributesAO::rapidViewId::get, "C_RAPID_VIEW_ID")

    object SprintIdField: BarAttributeFieldToUpdate<Long>(BarAttributesAO::setSprintId, BarAttributesAO::sprintId::get, "C_SPRINT_ID")

    /**
     * Like TypeField, this holds a String rather than a numeric id.
     */
    object ResourceItemIdField: BarAttributeFieldToUpdate<String>(BarAttributesAO::setResource, BarAttributesAO::resource::get, "C_RESOURCE")
}
