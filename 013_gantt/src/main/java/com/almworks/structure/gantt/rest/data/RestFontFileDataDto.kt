/*
 * Copies a font's name and extension from FontFileData into a JAXB-serializable RestFontFileData.
 * The static of method lets Java callers build it, and it copies only these two fields.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.export.FontFileData
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestFontFileDataDto(
    override val name: String,
    override val ext: String
) : RestFontFileData {
    companion object {
        @JvmStatic
        fun of(data: FontFileData): RestFontFileDataDto =
            RestFontFileDataDto(
                name = data.name,
                ext = data.ext,
            )
    }
}
