/*
 * Declares a sealed root type for baseline data variants.
 */
package com.almworks.structure.gantt.baseline

sealed class BaselineData
