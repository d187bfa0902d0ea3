/*
 * Lists the three access levels passed to isAccessible: view, create and edit.
 */
package com.almworks.structure.gantt.sandbox

enum class SandboxPermission {
    VIEW,
    CREATE,
    EDIT,
}
