package com.almworks.structure.gantt.export

import java.awt.Font
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import org.slf4j.LoggerFactory

class FontResolverProviderImpl(
    private val fontLoader: FontLoader
): FontResolverProvider {
    // Maps the name of each loadable font to the file it was loaded from
    private val fontNameDataMap = GlobalScope.future {
        hashMapOf<String, FontFileData>().also { map ->
            TTF_FONT_NAMES.forEach { saveFontMapping(Extension.TTF, it, map) }
            // OTF names are processed after TTF names, so if both load a font with the same
            // Font.name, the OTF entry overwrites the TTF one.
            OTF_FONT_NAMES.forEach { saveFontMapping(Extension.OTF, it, map) }
        }
    }

    override suspend fun getFontResolver(): FontResolver {
        // Each call loads every listed font again through fontLoader rather than reusing the map's
        // loads; fonts that fail to load are dropped.
        val fonts = TTF_FONT_NAMES.plus(OTF_FONT_NAMES).mapNotNull { loadFontOrNull(it) }
        return FontResolverImpl(fonts)
    }

    override suspend fun getFontData(names: List<Font>): List<FontFileData> =
        names.mapNotNull {fontNameDataMap.await()[it.name]}

    private suspend fun saveFontMapping(
        extension: Extension,
        fontName: String,
        result: MutableMap<String, FontFileData>
    ) {
        val font = loadFontOrNull(fontName)
        if (font != null) {
            // The key is the loaded font's own name, which can differ from fontName; the value
            // keeps the requested name together with the extension.
            result[font.name] = FontFileData(fontName, extension.ext)
        }
    }

    /**
     * Any Exception from the loader is logged and turned into null, so a single bad font never
     * aborts the other loads.
     */
    private suspend fun loadFontOrNull(fontName: String): Font? = try {
        fontLoader.loadFont(fontName)
    } catch (e: Exception) {
        logger.error("Error occurred while loading font $fontName: $e")
        null
    }

    companion object {
        private val logger = LoggerFactory.getLogger(FontResolverProviderImpl::class.java)
    }

}
