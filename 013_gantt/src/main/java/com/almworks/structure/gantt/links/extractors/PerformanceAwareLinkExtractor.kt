/*
 * Wraps another LinkExtractor to time it. It runs the delegate's extract and measures the elapsed
 * time with a StopWatch. It then logs the link count and milliseconds at debug level and reports
 * the time to the performance data provider. The delegate's result is returned unchanged.
 */
package com.almworks.structure.gantt.links.extractors

import com.almworks.structure.gantt.links.IssueDependencyInfo
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.perfstats.PerformanceAction
import com.almworks.structure.gantt.perfstats.PerformanceDataProvider
import com.almworks.structure.gantt.perfstats.StopWatch
import java.time.Duration

class PerformanceAwareLinkExtractor(
    private val delegate: LinkExtractor,
    private val performanceDataProvider: PerformanceDataProvider
) : LinkExtractor {
    companion object {
        private val logger = createLogger()
    }

    override fun extract(issueIds: Set<Long>): Set<IssueDependencyInfo> {
        StopWatch().let {
            val issueLinks = delegate.extract(issueIds)
            // The value is treated as nanoseconds, so 2_500_000 is logged as 2ms because toMillis
            // truncates.
            val spend = it.watch()
            logger.debug("${issueLinks.size} links extracted in ${Duration.ofNanos(spend).toMillis()}ms")
            performanceDataProvider.actionCompleted(PerformanceAction.LINK_EXTRACTION_TIME, spend)
            return issueLinks
        }
    }
}
