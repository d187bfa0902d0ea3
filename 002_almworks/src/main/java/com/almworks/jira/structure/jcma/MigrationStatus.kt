/*
 * The migrator moves a READY configuration to RUNNING, then DONE or FAILED.
 */
package com.almworks.jira.structure.jcma

enum class MigrationStatus {
    DRAFT,
    READY,
    RUNNING,
    DONE,
    FAILED
}
