/*
 * Adapts a Javolution XMLStreamWriter to the BackupWriter interface while counting open elements
 * in depth. writeStartElement raises the count, writeEndElement lowers it, and writeElement pairs
 * the two around optional text.
 */
package com.almworks.jira.structure.backup

import com.almworks.jira.structure.api.backup.BackupWriter
import javolution.xml.stream.XMLStreamWriter

class BackupWriterImpl(private val xmlWriter: XMLStreamWriter) : BackupWriter {
    /**
     * Counts elements opened and not yet closed; outside code can read it but only start and end
     * calls change it.
     */
    var depth = 0
        private set

    override fun writeStartElement(localName: String) {
        xmlWriter.writeStartElement(localName)
        depth++
    }

    override fun writeEndElement() {
        // Throws before anything is written, so depth never goes below zero.
        if (depth == 0) throw IllegalStateException("start element is missing")
        xmlWriter.writeEndElement()
        depth--
    }

    override fun writeElement(localName: String, text: String?) {
        writeStartElement(localName)
        // With null text, writeElement("id", null) writes an empty element and depth returns to
        // its prior value.
        if (text != null) {
            writeCharacters(text)
        }
        writeEndElement()
    }

    override fun writeAttribute(localName: String, value: String) {
        xmlWriter.writeAttribute(localName, value)
    }

    override fun writeCharacters(text: String) {
        xmlWriter.writeCharacters(text)
    }
}
