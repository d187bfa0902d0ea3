/*
 * Exposes the internal baseline manager through the public BaselineManager API. Each operation
 * that reaches the delegate here first checks the license and then calls it. The delegate's 403,
 * 404 and other Gantt exceptions are translated into the public GanttBaselineException family.
 * Reads and creation fetch the info record and its data separately and merge them with
 * BaselineImpl.of. Updates go through a builder that gets the delegate and this class's license
 * check, so that check runs when update() is called, not when the builder is made.
 */
package com.almworks.structure.gantt.api.baseline

import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.structure.gantt.baseline.BaselineCreateParams
import com.almworks.structure.gantt.baseline.BaselineManagerInternal
import com.almworks.structure.gantt.baseline.JiraBasedBaselineParams
import com.almworks.structure.gantt.baseline.SnapshotBaselineParams
import com.almworks.structure.gantt.config.ZoneProvider
import com.almworks.structure.gantt.exception.Gantt403Exception
import com.almworks.structure.gantt.exception.Gantt404Exception
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.localizedMessage
import com.almworks.structure.gantt.license.GanttLicenseManager

class BaselineManagerAdapter(
    private val delegate: BaselineManagerInternal,
    private val licenseManager: GanttLicenseManager,
    private val zoneProvider: ZoneProvider,
    private val i18nProvider: I18nProvider,
) : BaselineManager {

    @Throws(GanttBaselineException::class)
    override fun getBaselines(ganttId: Long): List<Baseline> {
        // Runs outside the try, so a license failure is thrown as is rather than wrapped by the
        // handlers below.
        checkLicensed()

        return try {
            // Makes one extra getData call per baseline, and a failure on any one of them aborts
            // the whole list.
            delegate.list(ganttId)
                .map { baselineInfo ->
                    val data = delegate.getData(baselineInfo.id)
                    BaselineImpl.of(baselineInfo, data, zoneProvider)
                }
        } catch (e: Gantt403Exception) {
            throw BaselinePermissionException(e.localizedMessage())
        } catch (e: Gantt404Exception) {
            // When listing, a 404 becomes the gantt-level not-found error, whereas getBaseline
            // turns a 404 into null.
            throw GanttNotFoundBaselineException(
                e.localizedMessage(),
                e
            )
        } catch (e: GanttException) {
            throw GanttBaselineException(e.localizedMessage(), e)
        }
    }

    @Throws(GanttBaselineException::class)
    override fun getBaseline(baselineId: Long): Baseline? {
        checkLicensed()

        return try {
            // A missing baseline raises Gantt404Exception from either call, and the handler below
            // turns it into a null result.
            val data = delegate.getData(baselineId)
            val info = delegate.get(baselineId)
            BaselineImpl.of(info, data, zoneProvider)
        } catch (e: Gantt403Exception) {
            // Replaces the delegate's message with a view-specific text that names the requested
            // baseline id.
            val i18n = i18nProvider.forCurrentUser()
            throw BaselinePermissionException(
                i18n.getText("s.gantt.public.api.baseline.error.forbidden.view", baselineId)
            )
        } catch (e: Gantt404Exception) {
            // Not finding the baseline is not an error here; the nullable return signals it.
            null
        } catch (e: GanttException) {
            throw GanttBaselineException(e.localizedMessage(), e)
        }
    }

    @Throws(GanttBaselineException::class)
    override fun createBaseline(
        ganttId: Long,
        name: String,
        type: BaselineType,
        params: Map<String, Any?>,
    ): Baseline {
        checkLicensed()

        return try {
            val created = delegate.create(
                ganttId = ganttId,
                name = name,
                params = convertBaselineParams(type, params),
            )
            // Reads back the data of the newly created baseline so the returned value carries its
            // type and params.
            val data = delegate.getData(created.id)
            BaselineImpl.of(created, data, zoneProvider)
        } catch (e: Gantt403Exception) {
            throw BaselinePermissionException(e.localizedMessage())
        } catch (e: Gantt404Exception) {
            // A 404 on creation maps to BaselineNotFoundException, not to the gantt-level type
            // used by getBaselines.
            throw BaselineNotFoundException(e.localizedMessage())
        } catch (e: GanttException) {
            throw CreateGanttBaselineException(e.localizedMessage(), e.cause)
        }
    }

    /**
     * No license check happens here; the bound function reference postpones it until the builder's
     * update().
     */
    override fun getUpdateBuilder(baselineId: Long): BaselineUpdateBuilder =
        BaselineUpdateBuilderImpl(baselineId, delegate, ::checkLicensed, i18nProvider)

    @Throws(GanttBaselineException::class)
    override fun removeBaseline(baselineId: Long) {
        checkLicensed()

        try {
            delegate.remove(baselineId)
        } catch (e: Gantt403Exception) {
            throw BaselinePermissionException(e.localizedMessage())
        } catch (e: Gantt404Exception) {
            // A 404 on removal is reported with a localized text that includes the baseline id.
            val i18n = i18nProvider.forCurrentUser()
            throw BaselineNotFoundException(
                i18n.getText("s.gantt.public.api.baseline.error.forbidden.edit", baselineId)
            )
        } catch (e: GanttException) {
            throw RemoveGanttBaselineException(e.localizedMessage(), e)
        }
    }

    /**
     * For GANTT the params map is ignored entirely. For JIRA_BASED, missing or wrongly typed
     * values fall back: the specs become null and the flags become false. For example,
     * singleStartAsMilestone = "true" (a String) fails the Boolean cast, gives null, and null ==
     * true yields false.
     */
    private fun convertBaselineParams(type: BaselineType, params: Map<String, Any?>): BaselineCreateParams = when (type) {
        BaselineType.GANTT -> SnapshotBaselineParams
        BaselineType.JIRA_BASED -> JiraBasedBaselineParams(
            startDateSpec = params["startDateSpec"] as? String,
            finishDateSpec = params["finishDateSpec"] as? String,
            singleStartAsMilestone = params["singleStartAsMilestone"] as? Boolean == true,
            singleFinishAsMilestone = params["singleFinishAsMilestone"] as? Boolean == true,
        )
    }

    /**
     * This check is shared with BaselineUpdateBuilderImpl through a function reference. When the
     * license is invalid, it throws the base GanttBaselineException with a localized message.
     */
    internal fun checkLicensed() {
        if (!licenseManager.isLicensed()) {
            throw GanttBaselineException(
                i18nProvider.forCurrentUser().getText("s.gantt.license.invalid")
            )
        }
    }
}
