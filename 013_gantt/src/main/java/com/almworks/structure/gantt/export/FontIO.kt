/*
 * Cache loader that reads a named font from classpath resources and parses it with AWT; names in
 * TTF_FONT_NAMES get the TTF extension and all others get OTF.
 */
package com.almworks.structure.gantt.export

import com.almworks.structure.commons.platform.Cache
import com.atlassian.core.util.ClassLoaderUtils
import java.awt.Font
import java.io.FileNotFoundException
import java.io.InputStream

class FontIO: Cache.Loader<String, Font> {
    override fun load(name: String): Font {
        val ext = if (TTF_FONT_NAMES.contains(name)) {
            Extension.TTF
        } else {
            Extension.OTF
        }
        val fontPath = getResourcePath(name, ext)
        // A missing resource throws FileNotFoundException with the path that was tried.
        val resourceAsStream: InputStream = ClassLoaderUtils.getResourceAsStream(fontPath, javaClass)
            ?: throw FileNotFoundException("Failed to locate resource. Path: $fontPath")

        // Both extensions are parsed as TRUETYPE_FONT, and the stream is closed after parsing.
        return resourceAsStream.use { Font.createFont(Font.TRUETYPE_FONT, it) }
    }
}
