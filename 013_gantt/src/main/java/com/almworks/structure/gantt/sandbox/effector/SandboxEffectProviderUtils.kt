/*
 * Shared helpers for sandbox effect providers: fixed error responses, typed readers for the item,
 * gantt and gantt item parameters, and builders for descriptions.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.effect.EffectResponse
import com.almworks.jira.structure.api.effect.StoredEffect
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.gantt.util.TypeUtils

val EMPTY_DESCRIPTION =
    I18nText("s.gantt.sandbox.effector.provider.description.empty")

/**
 * Used when the item id cannot be read; it names no affected items.
 */
val EMPTY_RESPONSE: EffectResponse = EffectResponse
    .error(
        I18nText("s.gantt.sandbox.effector.provider.error.no-item-id"),
        EMPTY_DESCRIPTION,
        listOf()
    )

fun noGanttResponse(affected: List<ItemIdentity>): EffectResponse = EffectResponse.error(
    I18nText("s.gantt.sandbox.effector.provider.error.no-gantt-id"),
    EMPTY_DESCRIPTION,
    affected
)

/**
 * Each reader returns null when its parameter is absent, and the callers turn that null into an
 * error response.
 */
fun StoredEffect.itemId(): String? = TypeUtils.getStringParameter(parameters, PARAM_ITEM_ID)
fun StoredEffect.ganttId(): Long? = TypeUtils.getLongParameter(parameters, PARAM_GANTT_ID)
fun StoredEffect.ganttItemIdentity(): String? = TypeUtils.getStringParameter(parameters, PARAM_GANTT_ITEM_ID)

/**
 * This overload describes errors by gantt id; the String overload wraps an already joined change
 * text.
 */
fun description(ganttId: Long): I18nText =
    I18nText("s.gantt.sandbox.effector.provider.description.gantt-id", ganttId)

fun description(changesDescription: String): I18nText =
    I18nText("s.gantt.sandbox.effector.provider.description.full", changesDescription)

/**
 * These names are shared by resolve and the undo effects built in the runnable closure, so both
 * must keep the same values.
 */
const val PARAM_GANTT_ID = "ganttId"
const val PARAM_ITEM_ID = "itemId"
const val PARAM_GANTT_ITEM_ID = "ganttItemId"
