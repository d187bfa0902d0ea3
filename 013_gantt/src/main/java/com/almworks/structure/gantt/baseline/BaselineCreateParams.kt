package com.almworks.structure.gantt.baseline

/**
 * Marker type for baseline creation inputs; it declares no members.
 */
interface BaselineCreateParams
