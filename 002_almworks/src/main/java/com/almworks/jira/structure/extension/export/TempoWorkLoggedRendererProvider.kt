/*
 * Builds the export renderer for the "tempo-worklogged" column, but only when the Tempo Timesheets
 * plugin is reported available. getColumnRenderer reads the date range and the accounts, billable
 * and users filters from the column parameters and turns them into a DURATION attribute spec. When
 * the column asks for aggregation, it wraps that spec in a "sum" spec. The result goes to a
 * feature-based renderer with Excel duration style and right alignment, and getDefaultName
 * provides the localized fallback header.
 */
package com.almworks.jira.structure.extension.export

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.error.StructureProviderException
import com.almworks.jira.structure.api.export.ExportCell
import com.almworks.jira.structure.api.export.ExportColumn
import com.almworks.jira.structure.api.export.ExportFormat
import com.almworks.jira.structure.api.export.ExportRenderer
import com.almworks.jira.structure.api.export.ExportRendererProvider
import com.almworks.jira.structure.api.export.ExportRequestContext
import com.almworks.jira.structure.api.export.excel.ExcelStyle
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.jira.structure.api.view.ViewSpecification
import com.almworks.structure.commons.export.FeatureBasedRenderer
import com.almworks.structure.commons.export.RendererFeature
import com.almworks.structure.commons.tempo.TempoIntegration

class TempoWorkLoggedRendererProvider(
    private val myTempoIntegration: TempoIntegration
) : ExportRendererProvider<ExportCell, ExportColumn<ExportCell>> {

    @Throws(StructureProviderException::class)
    override fun getColumnRenderer(
        exportFormat: ExportFormat,
        columnSpec: ViewSpecification.Column,
        context: ExportRequestContext
    ): ExportRenderer<ExportCell, ExportColumn<ExportCell>>? {
        // Both the column key and the Timesheets plugin availability must match; otherwise the
        // method ends with null.
        if ("tempo-worklogged" == columnSpec.key && myTempoIntegration.isTimesheetsPluginAvailable) {
            val params = columnSpec.parameters
            val from = StructureUtil.getSingleParameter(params, "dateFrom")
            val to = StructureUtil.getSingleParameter(params, "dateTo")
            val accounts = StructureUtil.getMultiParameterLong(params, "accounts")
            // "billable" is read as a single boolean parameter, unlike the multi-valued accounts
            // and users lists.
            val billable = StructureUtil.getSingleParameterBoolean(params, "billable")
            val users = StructureUtil.getMultiParameter(params, "users")

            // The filter parameters are attached first, but this spec is only used if both dates
            // turn out to be present.
            var spec = AttributeSpec("tempo-worklogged", ValueFormat.DURATION)
                .withParam("accounts", accounts)
                .withParam("users", users)
                .withParam("billable", billable)

            // A column missing either "dateFrom" or "dateTo" yields no renderer at all rather than
            // an unbounded query.
            if (from == null || to == null) return null
            spec = spec
                .withParam("dateFrom", from)
                .withParam("dateTo", to)
            // Only the exact value "sum" for "aggregate" switches to summing; anything else,
            // including absence, renders the per-row worklog duration.
            val sum = PARAM_SUM == StructureUtil.getSingleParameter(params, AGGREGATE_KEY)
            if (sum) {
                val distinct = StructureUtil.getSingleParameterBoolean(params, "distinct")
                // The row-level spec is nested as the attribute of a "sum" spec, and "distinct" is
                // forwarded as read from the column parameters.
                spec = AttributeSpecBuilder.create("sum", ValueFormat.DURATION).params()
                    .setAttribute(spec)
                    .set("distinct", distinct)
                    .build()
            }
            // The renderer combines the column spec, the default name, the chosen spec as a
            // duration value and Excel duration formatting.
            return FeatureBasedRenderer.renderer(
                RendererFeature.General.name(columnSpec, getDefaultName(sum, context)),
                RendererFeature.General.duration(spec),
                RendererFeature.Excel.columnStyle(ExcelStyle.DURATION),
                RendererFeature.Excel.rightAligned()
            )
        }
        return null
    }

    companion object {
        private const val AGGREGATE_KEY = "aggregate"
        private const val PARAM_SUM = "sum"
    }

    /**
     * With sum set, the base worklog column name is inserted into the generic sum-column template;
     * otherwise the base name is used as is.
     */
    private fun getDefaultName(sum: Boolean, context: ExportRequestContext): String {
        val colName = context.i18n.getText("sw.column.tempo-worklogged.name")
        return if (sum) context.i18n.getText("sw.column.opt.aggr.sum.colname", colName) else colName
    }
}
