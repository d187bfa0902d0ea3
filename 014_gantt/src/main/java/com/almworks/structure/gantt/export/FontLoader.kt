/*
 * Contract for asynchronously loading an AWT Font by name, returning null when no font is
 * produced.
 */
package com.almworks.structure.gantt.export

import java.awt.Font

interface FontLoader {
    suspend fun loadFont(fontName: String): Font?
}
