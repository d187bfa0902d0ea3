/*
 * Declares listing, id lookup, creation, update and deletion of PIList values; get may return
 * null.
 */
package com.almworks.structure.gantt.safe

interface SafePIManager {
    fun list(): List<PIList>
    operator fun get(id: Long): PIList?
    fun create(name: String, increments: List<Increment>): PIList
    fun delete(piListId: Long): Boolean
    fun update(piList: PIList): PIList
}
