/*
 * Defines the three baseline permissions: viewing, creating and editing.
 */
package com.almworks.structure.gantt.baseline

enum class BaselinePermission { VIEW, CREATE, EDIT }
