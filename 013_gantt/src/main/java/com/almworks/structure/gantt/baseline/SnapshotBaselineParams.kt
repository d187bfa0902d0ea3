/*
 * A stateless singleton BaselineCreateParams with no fields.
 */
package com.almworks.structure.gantt.baseline

object SnapshotBaselineParams : BaselineCreateParams
