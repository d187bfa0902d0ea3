/*
 * Contract for collecting the dependency links that touch a set of issue ids.
 */
package com.almworks.structure.gantt.links.extractors

import com.almworks.structure.gantt.links.IssueDependencyInfo

interface LinkExtractor {
    fun extract(issueIds: Set<Long>): Set<IssueDependencyInfo>
}
