package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.permissions.PermissionRule
import com.almworks.jira.structure.api.permissions.PermissionSubject
import com.almworks.structure.gantt.rest.data.config.RestConfigPermissions
import com.atlassian.jira.component.ComponentAccessor
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.text.ParseException

/**
 * Who owns a Gantt configuration and who else may see it, as stored beside the configuration (JSON):
 * the owner's user key (none for a configuration anyone allowed to create structures may edit) and the
 * permission rules, each in its encoded form ([PermissionRule.toEncodedString]).
 */
data class ServerGanttPermissions @JsonCreator constructor(
    @param:JsonProperty("ownerKey") val ownerKey: String?,
    @param:JsonProperty("parts") val parts: List<String>?
) {
    /**
     * Kept out of the JSON, so the owner is stored once, under ownerKey.
     */
    @get:JsonIgnore
    val owner: String? get() = ownerKey

    /** The decoded rules (a part that cannot be read is skipped); null when none are stored. */
    @get:JsonIgnore
    val rules: List<PermissionRule>?
        get() = parts?.mapNotNull { try { PermissionRule.fromEncodedString(it) } catch (e: ParseException) { null } }

    @get:JsonIgnore
    val isPublic: Boolean
        get() = rules.orEmpty().any {
            // A rule that sets, for anyone, a level including VIEW makes the configuration public.
            // Parts that cannot be decoded never count.
            it is PermissionRule.SetLevel && it.subject is PermissionSubject.Anyone && it.level.includes(PermissionLevel.VIEW)
        }

    companion object {
        /**
         * The one rule a public configuration stores: anyone may view.
         */
        private val PUBLIC_PARTS = listOf(PermissionRule.SetLevel(PermissionSubject.Anyone(), PermissionLevel.VIEW).toEncodedString())

        /**
         * No owner and no rules, so the configuration is not public.
         */
        @JvmStatic
        fun noOwnerPrivate() = ServerGanttPermissions(null, emptyList())

        @JvmStatic
        fun noOwnerPublic() = ServerGanttPermissions(null, PUBLIC_PARTS)

        /**
         * Only the owner and the public flag reach the REST form. Any other stored rule is not
         * shown there.
         */
        @JvmStatic
        fun toRest(permissions: ServerGanttPermissions): RestConfigPermissions = RestConfigPermissions().apply {
            ownerKey = permissions.ownerKey
            // The name is null when the key belongs to no user.
            ownerName = permissions.ownerKey?.let { ComponentAccessor.getUserManager().getUserByKey(it)?.name }
            isPublic = permissions.isPublic
        }

        /** The owner is taken by key; see [RestConfigPermissions.updateOwnerKey] for a name given alone. */
        @JvmStatic
        fun fromRest(permissions: RestConfigPermissions) =
            ServerGanttPermissions(permissions.ownerKey?.takeIf { it.isNotEmpty() }, if (permissions.isPublic) PUBLIC_PARTS else emptyList())
    }
}
