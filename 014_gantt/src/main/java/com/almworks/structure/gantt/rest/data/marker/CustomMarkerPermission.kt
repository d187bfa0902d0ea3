package com.almworks.structure.gantt.rest.data.marker

/**
 * These are the permissions a user can have with respect to markers.
 */
enum class CustomMarkerPermission {
  /**
   * These are separate permissions: having CREATE or EDIT does not imply any other.
   */
  VIEW, CREATE, EDIT
}
