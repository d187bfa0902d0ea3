/*
 * Snapshot create request, carrying only the inherited gantt id and name.
 */
package com.almworks.structure.gantt.rest.data.baseline

import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class SnapshotBaselineCreateRequestDto : RestBaselineCreateRequestDto(), SnapshotBaselineCreateRequest
