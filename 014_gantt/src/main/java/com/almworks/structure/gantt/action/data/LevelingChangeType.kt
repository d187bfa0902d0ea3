/*
 * Names the three kinds of resource leveling change: apply, clear, restore.
 */
package com.almworks.structure.gantt.action.data

enum class LevelingChangeType { APPLY, CLEAR, RESTORE }
