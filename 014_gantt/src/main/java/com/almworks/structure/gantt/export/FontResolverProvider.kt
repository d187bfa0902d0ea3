/*
 * Contract for asynchronously getting a font resolver, which may be null, and file data for given
 * fonts, plus the shared font resource folder paths.
 */
package com.almworks.structure.gantt.export

import java.awt.Font

interface FontResolverProvider {
    suspend fun getFontResolver(): FontResolver?

    suspend fun getFontData(names: List<Font>): List<FontFileData>

    companion object {
        const val FONT_RESOURCE_BASE_FOLDER = "css/fonts/"
        const val FONT_RESOURCE_PATH = "/css/fonts/noto/regular/"
    }
}
