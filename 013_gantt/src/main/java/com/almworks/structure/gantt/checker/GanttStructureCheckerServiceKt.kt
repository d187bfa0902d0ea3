/*
 * Holds the property key for the minimum version and the module keys that are toggled with that
 * plugin's state.
 */
@file:JvmName("GanttStructureCheckerServiceKt")

package com.almworks.structure.gantt.checker

const val STRUCTURE_VERSION_PROPERTY = "structure.plugin.minSupportedVersion"

/**
 * Complete keys are built from these by each module descriptor.
 */
val MODULES_DEPENDENT_ON_STRUCTURE = arrayOf(
    "gantt-admin-page-leveling-settings-allowlist",
    "gantt-admin-page-calendar-settings-allowlist",
    "gantt-admin-page-license-settings-allowlist",
    "gantt-templates-allowlist",
    "gantt-macro-login-page"
)
