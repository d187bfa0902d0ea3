/*
 * Empty JAXB root element with no fields, so it marshals without content.
 */
package com.almworks.jira.structure.rest.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class StructureConfigurationRepresentation {
}
