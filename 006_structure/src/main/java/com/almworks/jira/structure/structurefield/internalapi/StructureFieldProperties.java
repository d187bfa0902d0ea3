package com.almworks.jira.structure.structurefield.internalapi;

/**
 * Per-field settings that a field type stores with the field (see the field type's serializeProperties).
 */
public interface StructureFieldProperties {
}
