package com.almworks.structure.gantt.baseline

/**
 * Sealed marker for the parameters that baseline creation accepts, so the variants are fixed.
 */
sealed interface BaselineCreateParams
