/*
 * Keeps PI lists as Active Objects rows whose increments column holds the increment list as JSON,
 * and converts rows to PIList models on the way out. create and update validate the model before
 * writing, so bad input raises Gantt400Exception and nothing is stored, and update on a missing
 * row raises Gantt404Exception. A default list is seeded by ensureHasDefaultPIList, which checks
 * without the lock, then checks again under the lock before creating one. It records the new id in
 * a property, which defaultPIListId reads back only while that row still exists.
 */
package com.almworks.structure.gantt.safe

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.property.PropertyService
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.platform.Locker
import com.almworks.structure.commons.platform.StructureLockingException
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.exception.Gantt400Exception
import com.almworks.structure.gantt.exception.Gantt404Exception
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.storage.entity.PIListAO
import com.almworks.structure.gantt.util.JsonUtil
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import net.java.ao.DBParam
import org.apache.commons.lang3.StringUtils
import java.time.LocalDate

class AOSafePIManager(
        private val aoHelper: AOHelper,
        syncToolsFactory: SyncToolsFactory,
        private val helper: StructurePluginHelper,
        private val propertyService: PropertyService
) : SafePIManager {

    /**
     * Held only while the default list is created, so that concurrent start-ups do not each insert
     * one.
     */
    private val globalLock: Locker<String> = syncToolsFactory.getLocker("ganttPIListInitLocker", 1)

    override fun list(): List<PIList> = aoHelper.find(PIListAO::class.java).map { toModel(it) }

    override fun get(id: Long): PIList? = aoHelper.get(PIListAO::class.java, id)?.let { toModel(it) }

    override fun create(name: String, increments: List<Increment>): PIList = create0(name, increments)

    /**
     * True when at least one row with that id was removed; an unknown id gives false rather than
     * an error.
     */
    override fun delete(piListId: Long): Boolean = (aoHelper.delete(PIListAO::class.java, AOHelper.whereEq("C_ID", piListId)) > 0)

    override fun update(piList: PIList): PIList {
        // Validation runs before the lookup, so invalid input fails with 400 even when the id does
        // not exist.
        piList.validate()
        val ao = load(piList.id)
        if (ao != null) {
            ao.name = piList.name
            ao.increments = piList.increments.serialize()
            ao.save()
            return toModel(ao)
        } else {
            throw Gantt404Exception(I18nText("s.gantt.safe.piList.error.no-pi-list", piList.id))
        }
    }

    /**
     * Null when the property is unset (read as 0) or when the recorded list has since been
     * deleted.
     */
    fun defaultPIListId(): Long? {
        val id = propertyService.getLong(DEFAULT_PI_LIST_CREATED, 0)
        if (id <= 0) {
            return null
        }
        if (aoHelper.get(PIListAO::class.java, id) != null) {
            return id
        }
        return null
    }

    private fun load(id: Long) = aoHelper.get(PIListAO::class.java, id)

    private fun toModel(ao: PIListAO) = PIList(
            id = ao.id,
            name = ao.name,
            increments = ao.increments.parseIncrements()
    )

    private fun create0(name: String, increments: List<Increment>): PIList {
        // Builds a model with id 0 only so the shared validation can run; the generated id is
        // copied in after the insert.
        val piList = PIList(id = 0, name = name, increments = increments)
        piList.validate()
        val ao = aoHelper.create(PIListAO::class.java,
                DBParam("C_NAME", piList.name),
                DBParam("C_INCREMENTS", piList.increments.serialize())
        )
        return piList.copy(id = ao.id)
    }

    @Throws(GanttException::class)
    fun ensureHasDefaultPIList() {
        // do not use locking most of the time
        if (hasDefaultPIList()) {
            return
        }
        // A StructureLockingException from the lock is rethrown below as GanttException; the inner
        // re-check stops a second list being made by a caller that waited on the lock.
        try {
            globalLock.withLock<Any?, RuntimeException>("ganttCreateDefaultPIList") {
                // check again
                if (hasDefaultPIList()) {
                    return@withLock null
                }
                //create default pi list
                val piListId = createDefaultPIList()
                // Once set, the property keeps hasDefaultPIList true even if this list is deleted
                // later, so the default is not recreated.
                propertyService.set(DEFAULT_PI_LIST_CREATED, piListId)
                null
            }
        } catch (e: StructureLockingException) {
            throw GanttException(e)
        }
    }

    private fun hasDefaultPIList(): Boolean {
        // either default PIList property exists - that means we already created it at some point - or PIList exist with different ID
        return propertyService.getLong(DEFAULT_PI_LIST_CREATED, 0) > 0 || aoHelper.count(PIListAO::class.java) > 0
    }

    private fun createDefaultPIList(): Long {
        // The increments cover the current year by the server clock at the moment of creation.
        val increments = DefaultPlanningIncrementsGenerator.generatePlanningIncrements(LocalDate.now().year)
        val name = helper.i18n.getText("s.gantt.settings.default-pi-list.name")
        return create0(name, increments).id
    }

    companion object {

        /**
         * Holds the default list's id; any value of 0 or below means no default has been recorded.
         */
        private const val DEFAULT_PI_LIST_CREATED = "gantt.pilist.default.list.id"

        private val OBJECT_MAPPER: ObjectMapper = JsonUtil.defaultMapper()
        private val INCREMENT_LIST_TYPE = object : TypeReference<List<Increment>>() {}

        private fun PIList.validate() {
            name.validateName()
            increments.validateIncrements()
        }

        /**
         * Throws Gantt400Exception with the message key and its parameters whenever the condition
         * is false.
         */
        private fun validate(condition: Boolean, name: String, vararg params: Any) {
            if (!condition) throw Gantt400Exception(i18nText = I18nText(name, *params))
        }

        private fun String.validateName() {
            validate(StringUtils.isNotBlank(this), "s.gantt.safe.piList.validation.name.emptyName")
            validate(this.length <= 190, "s.gantt.safe.piList.validation.name.too-long", 190)
        }

        private fun List<Increment>.validateIncrements() {
            this.forEach {
                validate(StringUtils.isNotBlank(it.name), "s.gantt.safe.piList.validation.increment.emptyName")
                validate(it.name.length <= 190, "s.gantt.safe.piList.validation.increment.too-long", 190)
                try {
                    // An id that CalendarUtils rejects is reported as an invalid date, while a
                    // null result gets the separate empty-date messages.
                    val fromDate = CalendarUtils.toLocalDate(it.fromDateId.toInt())
                    val toDate = CalendarUtils.toLocalDate(it.toDateId.toInt())
                    validate(fromDate != null, "s.gantt.safe.piList.validation.date.emptyFrom")
                    validate(toDate != null, "s.gantt.safe.piList.validation.date.emptyTo")
                } catch (e: CalendarUtils.InvalidDateIdException) {
                    validate(false, "s.gantt.safe.piList.validation.date.invalid")
                }
                // Compares raw ids, so an increment whose from and to ids are equal passes.
                validate(it.fromDateId <= it.toDateId, "s.gantt.safe.piList.validation.date.wrong-interval")
            }
            validate(this.hasNoOverlappingIncrements(), "s.gantt.safe.piList.validation.date.no-overlapping")
        }

        /**
         * After sorting by start, only neighbours need checking; a shared boundary counts as
         * overlap, so [1..5] and [5..9] fail while [1..4] and [5..9] pass. Lists of zero or one
         * item pass.
         */
        private fun List<Increment>.hasNoOverlappingIncrements(): Boolean {
            val sorted = this.sortedBy { it.fromDateId }
            for (i in 0 until sorted.size - 1) {
                val first = sorted[i]
                val second = sorted[i + 1]
                if (first.toDateId >= second.fromDateId) return false
            }
            return true
        }

        private fun String.parseIncrements(): List<Increment> =
                JsonUtil.fromJson(this, INCREMENT_LIST_TYPE, OBJECT_MAPPER) ?: listOf()

        private fun List<Increment>.serialize(): String = JsonUtil.toJson(this, OBJECT_MAPPER)
    }
}
