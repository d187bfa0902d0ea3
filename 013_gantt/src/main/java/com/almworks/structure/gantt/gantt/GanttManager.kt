package com.almworks.structure.gantt.gantt

import com.almworks.structure.gantt.attributes.BarAttributeProvider
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.links.BarDependencyProvider
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.atlassian.jira.user.ApplicationUser
import java.util.Optional

/**
 * The stored gantts of structures (main gantts and their sandboxes): looked up, created, updated
 * and deleted, with the providers of the bar attributes and dependencies that a gantt keeps.
 */
interface GanttManager {
    /**
     * Empty when no gantt has this id; [ServerSlicesProvider] turns that into a
     * [GanttNotFoundException].
     */
    @Throws(GanttException::class)
    fun getGantt(ganttId: Long): Optional<Gantt>

    /**
     * The main gantt of the structure, if it has one.
     */
    @Throws(GanttException::class)
    fun getMainGantt(structureId: Long): Optional<Gantt>

    /**
     * May be served from the caches that [getAllGanttsUncached] reads past.
     */
    @Throws(GanttException::class)
    fun getAllStructureGanttIds(): List<StructureGanttId>

    /**
     * Every gantt, read from storage past the caches.
     */
    fun getAllGanttsUncached(): List<StructureGanttId>

    fun getAllMainGantts(): List<Gantt>

    fun getGanttsByName(name: String): List<Gantt>

    /**
     * Stores a new gantt and returns it as stored, with its id.
     */
    @Throws(GanttException::class)
    fun create(gantt: Gantt): Gantt

    @Throws(GanttException::class)
    fun update(gantt: Gantt): Gantt

    fun delete(gantt: Gantt)

    /**
     * Deletes the gantts of a structure and returns the ids of those deleted.
     */
    fun deleteAllForStructure(structureId: Long): List<StructureGanttId>

    /**
     * Ids of the gantts that use the configuration.
     */
    fun getGanttIds(configId: Long): LongArray

    fun getAttributeProvider(gantt: IGantt, itemIdResolver: GanttItemIdResolver, config: Config<*>): BarAttributeProvider

    fun getDependencyProvider(gantt: IGantt, itemIdResolver: GanttItemIdResolver, config: Config<*>): BarDependencyProvider

    /**
     * The user the gantt acts for: its creator, or the structure's owner.
     */
    fun getOwner(gantt: IGantt): ApplicationUser?
}
