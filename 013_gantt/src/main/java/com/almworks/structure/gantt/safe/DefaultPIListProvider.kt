/*
 * Exposes the default PI list's id, or null when there is none.
 */
package com.almworks.structure.gantt.safe

interface DefaultPIListProvider {
    fun defaultPIListId(): Long?
}
