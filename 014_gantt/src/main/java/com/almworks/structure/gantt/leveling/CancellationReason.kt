/*
 * Reasons a leveling run can be cancelled, each with a human-readable description.
 */
package com.almworks.structure.gantt.leveling

enum class CancellationReason(val description: String) {
	STOPPED("Leveling was stopped by user."),
	LEVELING_FEATURE_DISABLED("Gantt Resource Leveling dark-feature was disabled during leveling."),
	THREAD_INTERRUPTION("Leveling calculation thread was interrupted.")
}
