/*
 * Holds helpers for the public REST layer: UTC timestamp formatting and builders for 202, 404, 400
 * and 204 responses. All the builders go through one private function that attaches a no-cache
 * header.
 */
package com.almworks.structure.gantt.external.rest

import com.almworks.structure.commons.rest.AbstractResource
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.ws.rs.core.Response

private val UTC_ZONE_ID = ZoneId.of("UTC")

/**
 * Keeps the instant and changes only the offset, so 14:00+03:00 becomes 11:00Z.
 */
fun ZonedDateTime.toUtcString(): String =
    withZoneSameInstant(UTC_ZONE_ID).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

fun accepted(entity: Any? = null) = response(Response.Status.ACCEPTED, entity)

/**
 * A null message becomes an empty string, so the error body is still sent.
 */
fun notFound(message: String?) = response(Response.Status.NOT_FOUND, ErrorMessage(message ?: ""))

fun badRequestWithMessage(message: String?) = response(Response.Status.BAD_REQUEST, ErrorMessage(message ?: ""))

fun emptyResponse() = response(Response.Status.NO_CONTENT, null)

private fun response(status: Response.Status, entity: Any?): Response {
    val builder = Response.status(status)
    if (entity != null) {
        builder.entity(entity)
    }
    return builder.cacheControl(AbstractResource.NO_CACHE).build()
}
