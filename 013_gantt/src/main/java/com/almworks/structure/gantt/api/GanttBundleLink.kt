/*
 * Declares an empty class with no members, constructor parameters or behavior.
 */
package com.almworks.structure.gantt.api

class GanttBundleLink
