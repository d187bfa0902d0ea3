/*
 * Declares turning typed resource values into JSON text and parsing them back, with a logging
 * parse variant.
 */
package com.almworks.structure.gantt.resources

import org.slf4j.Logger

interface ResourceValueSerializer {

    fun serialize(value: TypedResourceValue): String

    fun parse(json: String): TypedResourceValue?

    fun parseQuietly(json: String, logger: Logger): TypedResourceValue?
}
