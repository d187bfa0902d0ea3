/*
 * Immutable value describing a formula preset: its identity, display text, raw and normalized
 * formula, attribute specs for its variables, and extra parameters.
 */
package com.almworks.jira.structure.preset

import com.almworks.jira.structure.api.attribute.AttributeSpec

/**
 * The nullable flags default to null, which keeps "unset" distinct from false.
 */
data class FormulaPreset(
    val id: String,
    val name: String,
    val description: String,
    val formula: String,
    val normalizedFormula: String,
    val variables: Map<String, AttributeSpec<*>> = emptyMap(),
    val params: Map<String, Any> = emptyMap(),
    val shouldOpenConfigurator: Boolean? = null,
    val featured: Boolean? = null,
)
