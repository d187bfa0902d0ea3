/*
 * Common marker type for every change a handler can process; it declares no members.
 */
package com.almworks.structure.gantt.action.data

interface AttributeChange
