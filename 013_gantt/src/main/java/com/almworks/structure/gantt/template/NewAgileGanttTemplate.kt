package com.almworks.structure.gantt.template

import com.almworks.structure.gantt.calendar.AOWorkCalendarManager

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

const val PRIVATE_OPTION = "private.nobody"

const val BOARDS = "boards"
const val LEVEL = "level"
const val PROJECTS = "projects"
const val USER_FIELD = "user"
const val ROLE_OR_GROUP = "roleOrGroup"
const val WORK_CALENDAR = "work-calendar"

private val FIELD_TYPES = listOf(USER_FIELD, "option", "string")

const val DEFAULT_USE_RESOURCES = false
const val USE_RESOURCES = "use-resources"
const val RESOURCES_FIELD = "resources-field"


const val STORIES_LEVEL = "stories"
const val EPICS_LEVEL = "epics"
const val PORTFOLIO_LEVEL = "portfolio"

/**
 * A step's parameters are a nested map under its name; anything else gives an empty map.
 */
fun getStepParams(stepName: String, params: Map<String, Any>): Map<String, Any> {
    return if (params[stepName] is Map<*, *>) params[stepName] as Map<String, Any> else emptyMap()
}

/**
 * With no calendars at all, a standard 8-hour calendar is created and its id returned.
 */
fun AOWorkCalendarManager.getOrCreateStandardCalendarId(defaultValue: Long? = -1L): Long {
    return if (allBeans.isEmpty()) create8hoursCalendar() else (standardCalendarId.orElse(defaultValue) as Number).toLong()
}

fun truncateUtf8String(s: String, maxBytes: Int): String {
    // A UTF-8 char is at most 4 bytes, so a 10-char string fits into 40 bytes without encoding.
    if (s.length * 4 <= maxBytes) {
        return s
    }
    val charset = Charset.forName("UTF-8")
    val sourceBytes = s.toByteArray(charset)
    if (sourceBytes.size <= maxBytes) {
        return s
    }
    // Only the first maxBytes bytes are decoded; at most that many chars can result.
    val bb = ByteBuffer.wrap(sourceBytes, 0, maxBytes)
    val cb = CharBuffer.allocate(maxBytes)
    // a multi-byte sequence cut at the limit is dropped instead of failing the decode
    val decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.IGNORE)
    decoder.decode(bb, cb, true)
    decoder.flush(cb)

    val charArray = cb.array()
    // The position marks how many chars were actually decoded.
    val resultString = String(charArray, 0, cb.position())
    return resultString
}
