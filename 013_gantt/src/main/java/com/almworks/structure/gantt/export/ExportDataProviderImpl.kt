package com.almworks.structure.gantt.export

import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.jira.structure.api.util.La

private const val STRUCTURE_FONTS_FOLDER_PATH = "css/structure/fonts/"

private const val RESOURCES_URL = "/download/resources/"

/**
 * A maxDepth of zero or less means no limit and returns the same forest.
 */
fun Forest.filterByDepth(maxDepth: Int): Forest = if (maxDepth <= 0) {
    this
} else {
    filter(object : La<Long, Boolean>() {
        override fun la(id: Long): Boolean {
            // Keeps rows with depth below maxDepth, so maxDepth 2 keeps depths 0 and 1.
            return getDepth(indexOf(id)) < maxDepth
        }
    })
}
