/*
 * Chooses a real board resolver or info provider when the agile integration supports rapid views,
 * and a no-op implementation otherwise. Each call builds a new instance with its own caches.
 */
@file:JvmName("BoardResolverImplKt")

package com.almworks.structure.gantt.backup

import com.almworks.structure.commons.agile.GreenHopperIntegration

fun boardResolver(jiraAgile: GreenHopperIntegration): BoardResolver =
    if (jiraAgile.supportsRapidViews()) BoardResolverImpl(jiraAgile) else NoOpBoardResolver()

fun boardInfoProvider(jiraAgile: GreenHopperIntegration): BoardInfoProvider =
    if (jiraAgile.supportsRapidViews()) BoardResolverImpl(jiraAgile) else NoOpBoardInfoProvider()
