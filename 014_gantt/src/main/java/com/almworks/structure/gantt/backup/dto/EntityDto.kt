/*
 * Contract shared by backup records: an emptiness check and a short log label.
 */
package com.almworks.structure.gantt.backup.dto

interface EntityDto {
    fun isEmpty(): Boolean
    fun toDebugString(): String
}
