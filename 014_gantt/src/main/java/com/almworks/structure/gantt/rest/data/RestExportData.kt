/*
 * Top-level export payload. The chart itself is in ganttData, beside the forest, attribute values,
 * item types, row lists, fonts, time options and baseline data. Every member is nullable, so
 * readers must handle any part being absent.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.rest.data.baseline.RestBaselineData
import com.atlassian.annotations.PublicApi

@PublicApi
interface RestExportData<SliceDescription : Any> {
    val forest: String?
    val ganttData: RestExportChart<SliceDescription>?
    val attributes: List<ExportAttributeValues>?
    val itemTypes : Map<String, String>?
    val mappedRows: List<Long>?
    val dimmedRows: List<Long>?
    val structureName : String?
    val fonts: List<RestFontFileData>?
    val fontRenderingData: RestFontRenderingData?
    val timeOptions: RestTimeOptions?
    val baselineData: RestBaselineData?
}
