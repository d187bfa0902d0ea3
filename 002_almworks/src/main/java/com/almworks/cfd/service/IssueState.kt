package com.almworks.cfd.service

/**
 * Per-issue states.
 */
enum class IssueState {
    TODO,
    IN_PROGRESS,
    DONE,
}
