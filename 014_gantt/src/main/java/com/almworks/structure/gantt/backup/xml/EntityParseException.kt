/*
 * Parse failures for an unrecognized child element name or a missing named value.
 */
package com.almworks.structure.gantt.backup.xml

sealed class EntityParseException : Exception() {

    class UnknownElement(val elementName: String) : EntityParseException()

    class MissingValue(val name: String) : EntityParseException()
}
