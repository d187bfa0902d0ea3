/*
 * Represents the caller: a guest, or a logged-in user with key and admin flag.
 */
package com.almworks.structure.gantt.services

sealed class User {
    object Guest: User()
    data class LoggedInUser(val key: String, val isAdmin: Boolean): User()
}
