/*
 * Three timeline lines, each naming the parameter keys that hold its list id and its board id.
 */
package com.almworks.structure.gantt.safe

enum class SAFeLine(val listKey: String, val boardKey: String) {
    ADDITIONAL("additionalLineListId", "additionalLineBoardId"),
    UPPER("upperLineListId", "upperLineBoardId"),
    BOTTOM("bottomLineListId", "bottomLineBoardId")
}
