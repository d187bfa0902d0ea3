/*
 * Finds the handler for a given change, or returns null when there is none.
 */
package com.almworks.structure.gantt.action.data

interface AttributeChangeHandlerLocator {
  fun <Direct : AttributeChange, Reverse : AttributeChange, T> getAttributeChangeHandler(change: Direct): AttributeChangeHandler<Direct, Reverse, T>?
}
