/*
 * Base for reading and writing one kind of backup entity as XML elements with a fixed name.
 * Subclasses supply that name, the parsing of one element into a result, and the writing of its
 * content; write wraps that content in the named element. readAll walks a section, parses each
 * matching element and hands each result to the callback. Parse errors and unexpected elements are
 * reported and skipped rather than stopping the restore.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.BackupErrorReporter
import com.almworks.structure.gantt.backup.RestoreConfiguration
import com.almworks.structure.gantt.backup.dto.EntityDto

abstract class BackupXmlParser<E: EntityDto> {
    abstract val elementName: String

    @Throws(EntityParseException::class)
    abstract fun read(reader: BackupXmlReader, config: RestoreConfiguration): EntityParseResult<E>
    protected abstract fun writeContent(writer: BackupXmlWriter, dto: E)

    fun write(writer: BackupXmlWriter, dto: E) {
        writer.writeElement(elementName) {
            writeContent(writer, dto)
        }
    }

    @Throws(EntityParseException::class)
    protected fun <T: Any?> requireNotNull(name: String, value: T?): T {
        if (value == null) {
            throw EntityParseException.MissingValue(name)
        } else return value
    }

    @Throws(EntityParseException::class)
    protected fun requireNotEmpty(name: String, value: String?): String {
        if (value.isNullOrEmpty()) {
            throw EntityParseException.MissingValue(name)
        } else return value
    }

    /**
     * Builds a skip result tagged with this element name, the kind "gantt" and the gantt id it
     * belongs to.
     */
    protected fun skipForGantt(ganttId: Long): EntityParseResult.Skip<E> {
        return EntityParseResult.Skip(elementName, "gantt", ganttId)
    }

    fun readAll(reader: BackupXmlReader,
        reporter: BackupErrorReporter,
        config: RestoreConfiguration, callback: (EntityParseResult<E>) -> Unit) {
        reader.readSection(object: XmlElementReader {
            override fun readElement(sectionName: String) {
                if (sectionName == elementName) {
                    val result = try {
                        read(reader, config)
                    } catch (rex: EntityParseException) {
                        report(reporter, rex)
                        // Discards the rest of the failed element so reading resumes at the next
                        // sibling, and the failed element never reaches the callback.
                        reader.skipSection()
                        return
                    }
                    // The remaining content of a skipped entity is discarded, yet the callback
                    // still receives the Skip result.
                    if (result is EntityParseResult.Skip) {
                        reader.skipSection()
                    }
                    callback(result)
                } else {
                    reporter.reportUnknownElement(sectionName, elementName)
                    reader.skipSection()
                }
            }
        })
    }

    private fun report(reporter: BackupErrorReporter, e: EntityParseException) {
        when(e) {
            is EntityParseException.UnknownElement ->
                reporter.reportUnknownElement(e.elementName, elementName)

            is EntityParseException.MissingValue ->
                reporter.reportMissingValue(e.name, elementName)
        }
    }
}
