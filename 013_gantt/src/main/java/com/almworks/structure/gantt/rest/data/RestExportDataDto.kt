/*
 * Collects everything one export needs into a single JAXB-serialized object. Every property is
 * nullable and mutable, so a caller builds it empty and sets fields one at a time. ganttData
 * carries the chart built by RestExportChartDto.fromGanttChart.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.rest.data.baseline.RestBaselineDataDto
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestExportDataDto {
    var forest: String? = null
    var ganttData: RestExportChartDto? = null
    var attributes: List<ExportAttributeValues>? = null
    var itemTypes: Map<String, String>? = null
    var mappedRows: List<Long>? = null
    var dimmedRows: List<Long>? = null
    var structureName: String? = null
    var fonts: List<RestFontFileData>? = null
    var fontRenderingData: RestFontRenderingDataDto? = null
    var timeOptions: RestTimeOptions? = null
    var baselineData: RestBaselineDataDto? = null

    var fontUrlPrefix: String? = null
    /**
     * The map itself may be null, and so may each value under a present key.
     */
    var fontsBase64Content: Map<String, String?>? = null

    var ganttFeatures: Map<String, Boolean>? = null
}
