/*
 * Builds the REST view of a resource's settings, either for a Jira user or for a resource named by
 * plain text. Both factories copy the same optional fields from the settings: timezone id, work
 * calendar id, availability converted through ResourceAvailabilityDto.fromModel, and sandbox flags
 * turned into a bit vector. If the settings object is null, all of those fields are null.
 * defaultTimezone comes from the separately passed zoneId, not from the settings. The user path
 * takes the name from the user's display name and adds user info built with the UserManager; the
 * plain-text path uses the given name and leaves user null.
 */
package com.almworks.structure.gantt.rest.data.resources

import com.almworks.structure.gantt.resources.ResourceAttributes
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.sal.api.user.UserManager
import java.time.ZoneId
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

/**
 * XmlAccessType.FIELD makes JAXB bind the backing fields instead of the getters.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class ResourceAttributesDto(
    override val name: String,
    override val timezone: String?,
    override val defaultTimezone: String?,
    override val calendarId: Long?,
    override val availability: ResourceAvailabilityDto?,
    override val icon: String?,
    override val sandboxFlags: Long?,
    val user: RestResourceUser?
) : RestResourceAttributes {
    /**
     * The two factories differ only in the name source and the user field, so keep their argument
     * order in step when the constructor changes.
     */
    companion object {
        /** Create DTO from resource entity. */
        fun fromModel(
            userManager: UserManager,
            resourceSettings: ResourceAttributes?,
            zoneId: ZoneId?,
            icon: String?,
            user: ApplicationUser
        ) =
            ResourceAttributesDto(
                user.displayName,
                resourceSettings?.timezone?.id,
                zoneId?.id,
                resourceSettings?.workCalendarId,
                resourceSettings?.resourceAvailability?.let { ResourceAvailabilityDto.fromModel(it) },
                icon,
                resourceSettings?.sandboxFlags?.toBitVector(),
                ResourceUserInfoDto.fromUser(user, userManager)
            )

        /** Create DTO for a resource given by a plain-text name, without a user. */
        fun fromPlainText(name: String, resourceSettings: ResourceAttributes?, zoneId: ZoneId?, icon: String?) =
            ResourceAttributesDto(
                name,
                resourceSettings?.timezone?.id,
                zoneId?.id,
                resourceSettings?.workCalendarId,
                resourceSettings?.resourceAvailability?.let { ResourceAvailabilityDto.fromModel(it) },
                icon,
                resourceSettings?.sandboxFlags?.toBitVector(),
                null
            )
    }
}
