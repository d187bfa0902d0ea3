/*
 * Adapts a Javolution XMLStreamReader to the BackupReader interface, working on the section whose
 * start tag the stream is currently on. readSection hands that section to an anonymous
 * SectionReader whose element callback passes each element name, as a String, to the caller's
 * ElementReader, while skipSection hands it to SectionReader.Skipper instead. The attribute and
 * text accessors read from the same shared stream.
 */
package com.almworks.jira.structure.backup

import com.almworks.jira.structure.api.backup.BackupReader
import javolution.text.CharArray
import javolution.xml.stream.XMLStreamConstants.START_ELEMENT
import javolution.xml.stream.XMLStreamReader

class BackupReaderImpl(private val xmlReader: XMLStreamReader) : BackupReader {
    override fun readSection(elementReader: BackupReader.ElementReader) {
        // Both readSection and skipSection need the stream on a start tag and throw
        // IllegalStateException from check otherwise.
        check(xmlReader.eventType == START_ELEMENT) { "Can't read a section: reader must be on a start tag" }
        val sectionName = xmlReader.localName.toString()
        val reader = object : SectionReader(sectionName, xmlReader) {
            override fun element(name: CharArray, reader: XMLStreamReader) {
                elementReader.readElement(name.toString())
            }
        }
        reader.read()
    }

    override fun skipSection() {
        check(xmlReader.eventType == START_ELEMENT) { "Can't skip a section: reader must be on a start tag" }
        val sectionName = xmlReader.localName.toString()
        SectionReader.Skipper(sectionName, xmlReader).read()
    }

    /**
     * No namespace is passed, so the attribute is looked up by its local name alone, and a missing
     * attribute gives null.
     */
    override fun getAttributeValue(localName: String?): String? =
        xmlReader.getAttributeValue(null, localName)?.toString()

    override fun getElementText(): String = xmlReader.elementText.toString()
}
