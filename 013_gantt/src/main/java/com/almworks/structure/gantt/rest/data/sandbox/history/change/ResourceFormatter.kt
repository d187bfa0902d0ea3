/*
 * Turns a changed value into a resource parameter by resolving its string form as a resource key
 * with the context's services; the text comes from ParameterizedFormatter.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.structure.gantt.rest.data.sandbox.history.Param
import com.almworks.structure.gantt.rest.data.sandbox.history.RestResource

object ResourceFormatter : ParameterizedFormatter {
    override fun param(value: Any, ctx: ChangeFormatterContext): Param.ResourceParam {
        return Param.ResourceParam(
            RestResource.of(
                resourceKey = value.toString(),
                userManager = ctx.userManager,
                resourceUtilityService = ctx.resourceUtilityService,
                i18n = ctx.i18n
            )
        )
    }
}
