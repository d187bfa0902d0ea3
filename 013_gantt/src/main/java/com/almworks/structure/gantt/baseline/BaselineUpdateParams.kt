/*
 * Holds a nullable new name and a parameter map for updating one baseline.
 */
package com.almworks.structure.gantt.baseline

data class BaselineUpdateParams(val name: String?, val params: Map<String, Any?>)
