package com.almworks.structure.gantt.backup.xml

/**
 * A simple consumer for a XML element read.
 *
 * Called from [BackupXmlReader.readSection] to read the nested elements of a section.
 */
fun interface XmlElementReader {
    /**
     * Called for each nested element; should either read its value or throw an exception.
     */
    fun readElement(elementName: String)
}
