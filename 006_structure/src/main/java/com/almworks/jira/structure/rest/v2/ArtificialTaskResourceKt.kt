/*
 * Reports whether artificial tasks are enabled by reading a dark-feature flag.
 */
@file:JvmName("ArtificialTaskResourceKt")

package com.almworks.jira.structure.rest.v2

import com.almworks.jira.structure.api.darkfeature.DarkFeatures

fun isArtificialTaskFeatureEnabled() = DarkFeatures.getBoolean("structure.artificialtasks.enabled")
