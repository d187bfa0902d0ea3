/*
 * Describes one field change for display: Set holds the formatted text, and Clear marks that the
 * value was removed.
 */
package com.almworks.structure.gantt.sandbox.effector

sealed class InternalFieldUpdateDescription(val fieldName: String) {
    class Set(fieldName: String, val value: String) : InternalFieldUpdateDescription(fieldName)
    class Clear(fieldName: String) : InternalFieldUpdateDescription(fieldName)
}
