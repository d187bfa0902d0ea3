/*
 * Two values, START and FINISH, that pick the side for an estimate edit.
 */
package com.almworks.structure.gantt.action.user

enum class EstimateEditSide {
    START, FINISH
}
