/*
 * Pairs a column name with the long ids that filter that column.
 */
package com.almworks.structure.gantt.backup

data class AOLongColumnFilter(val columnName: String, val ids: Collection<Long>)
