/*
 * Named color indices stored as strings; CUSTOM_COLOR is the only negative one.
 */
package com.almworks.structure.gantt.theme

const val CUSTOM_COLOR = "-1"
const val BLUE = "0"
const val PURPLE = "1"
const val GREEN = "2"
const val YELLOW = "3"
const val ORANGE = "4"
const val GRAY = "5"
const val RED = "6"
