/*
 * Font file types, each carrying the extension text used when building resource paths.
 */
package com.almworks.structure.gantt.export

enum class Extension(val ext: String) {
    TTF("ttf"), OTF("otf")
}
