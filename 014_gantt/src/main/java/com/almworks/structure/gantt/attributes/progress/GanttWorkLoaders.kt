package com.almworks.structure.gantt.attributes.progress

/**
 * Context key for GanttWorkLoader's cached map from slice parameters to estimate providers.
 */
internal const val ESTIMATE_PROVIDERS_KEY = "estimateProviders"
