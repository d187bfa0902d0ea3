/*
 * Identifies a font file by its name and extension.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestFontFileData {
    val name: String
    val ext: String
}
