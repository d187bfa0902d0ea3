/*
 * Holds a resource key, which may be null, with its type tag.
 */
package com.almworks.structure.gantt.resources

data class TypedResourceValue(val resourceKey: String?, val type: String) {

}
