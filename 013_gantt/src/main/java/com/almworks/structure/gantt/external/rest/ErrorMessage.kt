package com.almworks.structure.gantt.external.rest

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

/**
 * The body of the public REST's error answers: `{"message": "..."}`.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class ErrorMessage(val message: String)
