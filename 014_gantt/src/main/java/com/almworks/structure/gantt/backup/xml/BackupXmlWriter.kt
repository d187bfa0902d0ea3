/*
 * Streaming output of backup XML, with typed overloads that write numbers as their toString text.
 */
package com.almworks.structure.gantt.backup.xml

interface BackupXmlWriter {
    fun writeStartElement(localName: String)
    fun writeEndElement()
    fun writeElement(localName: String, text: String?)
    fun writeAttribute(localName: String, value: String)
    fun writeLongAttribute(localName: String, value: Long) =
        writeAttribute(localName, value.toString())
    fun writeCharacters(text: String)
    fun writeElement(localName: String, value: Double) =
       writeElement(localName, value.toString())
    fun writeElement(localName: String, content: Long) =
        writeElement(localName, content.toString())
    fun writeElement(localName: String, content: Int) =
        writeElement(localName, content.toString())
    /**
     * The end element is written even when contentWriter throws, so start and end tags stay
     * paired, and nested calls produce nested elements.
     */
    fun writeElement(localName: String, contentWriter: (BackupXmlWriter) -> Unit) {
        writeStartElement(localName)
        try {
            contentWriter(this)
        } finally {
             writeEndElement()
        }
    }
}
