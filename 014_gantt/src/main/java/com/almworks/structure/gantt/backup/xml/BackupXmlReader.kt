/*
 * Pull-style reading of backup XML, with typed accessors built on raw attribute lookups and
 * element text lookups.
 */
package com.almworks.structure.gantt.backup.xml

interface BackupXmlReader {
    fun readSection(elementReader: XmlElementReader)
    /**
     * The typed getters below return null both when the value is absent and when it does not
     * parse, so "12a" read as a long gives null.
     */
    fun getAttributeValue(localName: String?): String?
    fun getIntAttributeValue(localName: String?) =
        getAttributeValue(localName)?.toIntOrNull()

    fun getLongAttributeValue(localName: String?) =
        getAttributeValue(localName)?.toLongOrNull()

    fun getElementText(): String?
    fun getLongElementValue() =
        getElementText()?.toLongOrNull()
    fun getDoubleElementValue() =
        getElementText()?.toDoubleOrNull()
    fun getIntElementValue() =
        getElementText()?.toIntOrNull()
    /**
     * Any text other than "true", in any letter case, gives false rather than null.
     */
    fun getBooleanElementValue() =
        getElementText()?.toBoolean()

    /**
     * An absent or unparsable attribute becomes MissingValue naming that attribute.
     */
    @Throws(EntityParseException::class)
    fun requireLongAttribute(attributeName: String) =
        getLongAttributeValue(attributeName) ?: throw EntityParseException.MissingValue(attributeName)

    @Throws(EntityParseException::class)
    fun requireIntAttribute(attributeName: String) =
        getIntAttributeValue(attributeName) ?: throw EntityParseException.MissingValue(attributeName)
    fun skipSection()
}
