/*
 * Subclass that JSON deserialization selects when the "action" property is "apply".
 */
package com.almworks.structure.gantt.rest

import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class RestApplyResourceLevelingRequest : RestResourceLevelingRequest()
