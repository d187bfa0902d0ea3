/*
 * Collects a new name and parameter changes for one baseline, then sends them to the internal
 * manager in a single update call. The setters only record values and return the same builder for
 * chaining. Nothing is checked or written until update() runs the injected license check. update()
 * then maps delegate 403, 404 and other Gantt errors to public exceptions.
 */
package com.almworks.structure.gantt.api.baseline

import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.structure.gantt.baseline.BaselineManagerInternal
import com.almworks.structure.gantt.baseline.BaselineUpdateParams
import com.almworks.structure.gantt.exception.Gantt403Exception
import com.almworks.structure.gantt.exception.Gantt404Exception
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.localizedMessage

class BaselineUpdateBuilderImpl(
    private val baselineId: Long,
    private val baselineManagerInternal: BaselineManagerInternal,
    private val checkLicensed: () -> Unit,
    private val i18nProvider: I18nProvider,
) : BaselineUpdateBuilder {

    /**
     * Stays null unless setName is called, and in that case update passes a null name.
     */
    private var updatedName: String? = null
    /**
     * A repeated key keeps only its last value, and a null value is stored as an entry rather than
     * removing the key.
     */
    private val newParams: MutableMap<String, Any?> = mutableMapOf()

    override fun setName(name: String): BaselineUpdateBuilder {
        updatedName = name
        return this
    }

    override fun setParam(name: String, value: Any?): BaselineUpdateBuilder {
        newParams[name] = value
        return this
    }

    @Throws(GanttBaselineException::class)
    override fun update() {
        // Runs outside the try, so a license failure propagates without being wrapped as an update
        // error.
        checkLicensed()

        try {
            baselineManagerInternal.update(
                baselineId,
                BaselineUpdateParams(
                    name = updatedName,
                    params = newParams,
                )
            )
        } catch (e: Gantt403Exception) {
            throw BaselinePermissionException(e.localizedMessage(), e)
        } catch (e: Gantt404Exception) {
            val i18n = i18nProvider.forCurrentUser()
            throw BaselineNotFoundException(
                i18n.getText("s.gantt.public.api.baseline.error.forbidden.edit", baselineId)
            )
        } catch (e: GanttException) {
            throw UpdateGanttBaselineException(e.localizedMessage(), e)
        }
    }
}
