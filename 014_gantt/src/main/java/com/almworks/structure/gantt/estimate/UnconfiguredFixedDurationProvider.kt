/*
 * Fixed duration provider that yields no duration and no attribute spec for any row and rejects
 * every update.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import java.time.Duration

internal class UnconfiguredFixedDurationProvider<EstimateUpdateParameters>(
        private val i18n: I18n
) : FixedDurationProvider<EstimateUpdateParameters> {

    private val logger = createLogger()

    /**
     * Null for every row, whatever the valuesProvider holds, so no row gets a fixed duration from
     * here.
     */
    override fun getFixedDuration(rowId: Long, valuesProvider: AttributeValuesProvider): Duration? = null

    override fun getAttributeSpec(): AttributeSpec<*>? = null

    /**
     * Logs at debug level and returns a failed Result with a localized message instead of
     * throwing, so callers handle it like any other update failure.
     */
    override suspend fun updateFixedDuration(duration: Duration?): Result<EstimateUpdateParameters> {
        logger.debug { "Fixed duration is not configured" }
        return Result.fail(i18n.getText("s.gantt.update.+fixed-duration+.not-configured"))
    }

}
