package com.almworks.structure.gantt.attributes

/**
 * Attribute key string shared by gantt code that refers to items as resources.
 */
const val AS_RESOURCE_KEY = "asResourceKey"
