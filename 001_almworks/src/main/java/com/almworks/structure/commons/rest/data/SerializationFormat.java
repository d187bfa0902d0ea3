package com.almworks.structure.commons.rest.data;

/**
 * The media type a REST response is written in, picked from the request's Accept header: the data classes give an
 * object shaped for it (see {@link RestStructure#fromStructureNN}).
 */
public enum SerializationFormat {
  JSON,
  /**
   * The short fromStructures overload uses XML.
   */
  XML
}
